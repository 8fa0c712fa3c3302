/*
 * Builds the binary data files a game reads at run time and writes them into the directory named
 * by the first argument. main calls one builder per file: texts() packs three bitmap fonts and the
 * two-language strings, and menus() flattens the menu tables and screens() into a list of shorts.
 * ani() and bgs() serialize the Sheet sprite tables filled by iconSheet, matchSheet, capSheet and
 * pitchSheet, while splash() and moreGames() wrap solid-colour PNGs and midi() makes one-track
 * MIDI files. Each builder writes through a DataOutputStream over a ByteArrayOutputStream, so
 * every multi-byte value is big-endian, and write() stores the finished array. The static tables
 * are the only input, and the only mutable state is each Sheet while it is being filled.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes Kapsle's data files (r, p0, mb, s, mg, h, k, st0..st2, 0s..2s) into the directory given as the
 * argument, from the readable tables below. Run by the Maven build before the tests; not part of the MIDlet.
 * Art and sound are blank placeholders: single-colour shapes and a few notes of MIDI.
 */
public class MakeResources {

    // ---------------------------------------------------------------- texts
    // id, Polish, English. '|' starts a new line.
    static final Object[][] TEXTS = {
        {0, "POLSKI", "ENGLISH"},
        {1, "WL", "ON"}, {2, "WYL", "OFF"}, {3, "MAX", "MAX"},
        {4, "POZIOM KOMPUTERA", "CPU LEVEL"}, {5, "LATWY", "EASY"}, {6, "SREDNI", "NORMAL"}, {7, "TRUDNY", "HARD"},
        {8, "KONTYNUUJ", "CONTINUE"}, {9, "NOWA GRA", "NEW GAME"}, {10, "OPCJE", "OPTIONS"},
        {11, "NAGRODY", "AWARDS"}, {12, "POMOC", "HELP"}, {13, "WCZYTYWANIE...", "LOADING..."},
        {14, "O GRZE", "ABOUT"},
        {15, "GRA WSTRZYMANA. NACISNIJ 8, ABY WROCIC.", "GAME PAUSED. PRESS 8 TO GO BACK."},
        {16, "WIECEJ GIER", "MORE GAMES"}, {17, "WYJSCIE", "EXIT"},
        {18, "POJEDYNCZY MECZ", "SINGLE MATCH"}, {19, "TURNIEJ", "TOURNAMENT"}, {20, "RZUTY KARNE", "PENALTIES"},
        {21, "WLACZYC DZWIEK?", "TURN THE SOUND ON?"},
        {22, "MUZYKA", "MUSIC"}, {23, "WIBRACJE", "VIBRATION"}, {24, "PODPOWIEDZI", "HINTS"},
        {25, "PRZESZKODY", "OBSTACLES"}, {26, "RADAR", "RADAR"}, {27, "JEZYK", "LANGUAGE"},
        {28, "RESET", "RESET"}, {29, "PRZYWROCIC USTAWIENIA?", "RESET ALL SETTINGS?"},
        {30, "TAK", "YES"}, {31, "NIE", "NO"},
        {32, "WYNIK ZOSTAL WYSLANY.", "THE SCORE WAS SENT."},
        {33, "NAGRODY", "AWARDS"},
        {34, "NACISNIJ OGIEN, ABY WYSLAC PUNKTY.", "PRESS FIRE TO SEND YOUR POINTS."},
        {35, "PODAJ IMIE", "ENTER YOUR NAME"}, {36, "WYSYLANIE...", "SENDING..."},
        {37, "WERSJA", "VERSION"},
        {38, "PILKARSKA GRA W KAPSLE.", "FOOTBALL WITH BOTTLE CAPS."},
        {39, "STRZELAJ KAPSLAMI DO BRAMKI.", "FLICK THE CAPS INTO THE GOAL."},
        {40, "ORZEL", "EAGLE"}, {41, "LEW", "LION"}, {42, "TYGRYS", "TIGER"}, {43, "REKIN", "SHARK"}, {44, "WILK", "WOLF"},
        {45, "NIEDZWIEDZ", "BEAR"}, {46, "SOKOL", "FALCON"}, {47, "BYK", "BULL"}, {48, "LIS", "FOX"},
        {49, "KRUK", "RAVEN"}, {50, "SMOK", "DRAGON"}, {51, "KROL", "KING"}, {52, "PIRAT", "PIRATE"},
        {53, "RYCERZ", "KNIGHT"}, {54, "KOMETA", "COMET"}, {55, "BLYSK", "FLASH"}, {56, "GROM", "THUNDER"},
        {57, "WIR", "WHIRL"}, {58, "SKALA", "ROCK"}, {59, "FALA", "WAVE"},
        {60, "LICZBA GRACZY", "NUMBER OF PLAYERS"}, {61, "GRACZ", "PLAYER"}, {62, "GRACZY", "PLAYERS"},
        {63, "GRACZ", "PLAYER"}, {64, "USTAWIENIE", "FORMATION"},
        {65, "1-4", "1-4"}, {66, "2-3", "2-3"}, {67, "3-2", "3-2"}, {68, "4-1", "4-1"},
        {69, "GOL!", "GOAL!"}, {70, "RZUT MONETA", "THE COIN TOSS"}, {71, "ZACZYNA", "KICKS OFF"},
        {72, "ZWYCIEZCA", "THE WINNER"},
        {73, "POZOSTALE MECZE ROZEGRAJA GRACZE KOMPUTEROWI.", "THE REMAINING MATCHES ARE BETWEEN COMPUTER PLAYERS."},
        {74, "WYBIERZ KAPSEL STRZALKAMI", "CHOOSE A CAP WITH THE ARROWS"},
        {75, "CELUJ I STRZELAJ", "AIM AND SHOOT"}, {76, "KAPSLE W RUCHU", "THE CAPS ARE MOVING"},
        {77, "GOL! NACISNIJ OGIEN", "GOAL! PRESS FIRE"},
        {78, "ZACZNIJ NOWA GRE", "START A NEW GAME"},
        {79, "WYGRAJ MECZ", "WIN A MATCH"},
        {80, "ZAGRAJ MECZ DWOCH GRACZY", "PLAY A TWO-PLAYER MATCH"},
        {81, "WYGRAJ RZUTY KARNE", "WIN A PENALTY SERIES"},
        {82, "WEJDZ DO POLFINALU", "REACH THE SEMI-FINAL"},
        {83, "WEJDZ DO FINALU", "REACH THE FINAL"},
        {84, "WYGRAJ TURNIEJ", "WIN THE TOURNAMENT"},
        {85, "WYGRAJ KARNE W TURNIEJU", "WIN PENALTIES IN A TOURNAMENT"},
        {86, "WYGRAJ DWOMA GOLAMI", "WIN BY TWO GOALS"},
        {87, "WYGRAJ CZTEREMA GOLAMI", "WIN BY FOUR GOALS"},
        {88, "TURNIEJ BEZ KOMPUTEROW", "A TOURNAMENT OF HUMANS"},
        {89, "STRZEL SAMOBOJA Z KOMPUTEREM", "SCORE AN OWN GOAL VS THE CPU"},
        {90, "KOMPUTER STRZELA SAMOBOJA", "THE CPU SCORES AN OWN GOAL"},
        {91, "WYGRAJ 20 MECZOW", "WIN 20 MATCHES"},
        {92, "ZAGRAJ KAZDYM KAPSLEM", "PLAY WITH EVERY CAP"},
        {93, "KROL POKONUJE SMOKA", "THE KING BEATS THE DRAGON"},
        {94, "ZDOBADZ WSZYSTKIE NAGRODY", "EARN EVERY AWARD"},
        {95, "WROC", "BACK"}, {96, "BRAK ZAPISANEJ GRY.", "NO SAVED GAME."},
        {97, "ZMIANA OBOWIAZUJE OD NASTEPNEJ GRY.", "THIS APPLIES FROM THE NEXT GAME."},
        {98, "POCZATEK MECZU", "KICK-OFF"}, {99, "PRZERWA", "HALF TIME"},
        {100, "STEROWANIE", "CONTROLS"}, {101, "ZASADY GRY", "THE RULES"},
        {102, "TRYBY GRY I DLUGIE OPISY W MENU", "GAME MODES AND THE LONG DESCRIPTIONS IN THE MENU"},
        {103, "NAGRODY", "AWARDS"}, {104, "KAMERA", "CAMERA"},
        {105, "STRZALKI: WYBOR KAPSLA. OGIEN: CELOWANIE. LEWO I PRAWO: KIERUNEK, GORA I DOL: SILA.",
                "ARROWS: CHOOSE A CAP. FIRE: AIM. LEFT AND RIGHT: DIRECTION, UP AND DOWN: POWER."},
        {106, "STRZEL WIECEJ GOLI NIZ RYWAL. PO POLOWIE DRUZYNY ZMIENIAJA STRONY.",
                "SCORE MORE GOALS THAN YOUR RIVAL. AT HALF TIME THE SIDES SWAP ENDS."},
        {107, "MECZ, TURNIEJ OSMIU GRACZY I RZUTY KARNE.", "A MATCH, A TOURNAMENT OF EIGHT AND PENALTIES."},
        {108, "NAGRODY DAJA PUNKTY, KTORE MOZNA WYSLAC.", "AWARDS GIVE POINTS THAT YOU CAN SEND."},
        {109, "KLAWISZE 1 3 7 9 PRZESUWAJA KAMERE.", "KEYS 1 3 7 9 MOVE THE CAMERA."},
        {110, "WYNIK NIE ZOSTAL WYSLANY.", "THE SCORE WAS NOT SENT."},
        {111, "WIECEJ GIER", "MORE GAMES"}, {112, "ZAGRAJ TEZ W", "PLAY ALSO"},
        {113, "GLOSNOSC", "VOLUME"}, {114, "MENU GLOWNE", "MAIN MENU"}, {115, "NAGRODA!", "AWARD!"},
    };

    // ---------------------------------------------------------------- font
    // 5 x 7 glyphs, one string of 7 rows each
    static final String[] GLYPHS = {
        " ", ".....|.....|.....|.....|.....|.....|.....",
        "A", ".###.|#...#|#...#|#####|#...#|#...#|#...#",
        "B", "####.|#...#|#...#|####.|#...#|#...#|####.",
        "C", ".###.|#...#|#....|#....|#....|#...#|.###.",
        "D", "####.|#...#|#...#|#...#|#...#|#...#|####.",
        "E", "#####|#....|#....|####.|#....|#....|#####",
        "F", "#####|#....|#....|####.|#....|#....|#....",
        "G", ".###.|#...#|#....|#.###|#...#|#...#|.####",
        "H", "#...#|#...#|#...#|#####|#...#|#...#|#...#",
        "I", ".###.|..#..|..#..|..#..|..#..|..#..|.###.",
        "J", "..###|...#.|...#.|...#.|...#.|#..#.|.##..",
        "K", "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#",
        "L", "#....|#....|#....|#....|#....|#....|#####",
        "M", "#...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#",
        "N", "#...#|#...#|##..#|#.#.#|#..##|#...#|#...#",
        "O", ".###.|#...#|#...#|#...#|#...#|#...#|.###.",
        "P", "####.|#...#|#...#|####.|#....|#....|#....",
        "Q", ".###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#",
        "R", "####.|#...#|#...#|####.|#.#..|#..#.|#...#",
        "S", ".####|#....|#....|.###.|....#|....#|####.",
        "T", "#####|..#..|..#..|..#..|..#..|..#..|..#..",
        "U", "#...#|#...#|#...#|#...#|#...#|#...#|.###.",
        "V", "#...#|#...#|#...#|#...#|#...#|.#.#.|..#..",
        "W", "#...#|#...#|#...#|#.#.#|#.#.#|#.#.#|.#.#.",
        "X", "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#",
        "Y", "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..",
        "Z", "#####|....#|...#.|..#..|.#...|#....|#####",
        "0", ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.",
        "1", "..#..|.##..|..#..|..#..|..#..|..#..|.###.",
        "2", ".###.|#...#|....#|...#.|..#..|.#...|#####",
        "3", "#####|...#.|..#..|...#.|....#|#...#|.###.",
        "4", "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.",
        "5", "#####|#....|####.|....#|....#|#...#|.###.",
        "6", "..##.|.#...|#....|####.|#...#|#...#|.###.",
        "7", "#####|....#|...#.|..#..|.#...|.#...|.#...",
        "8", ".###.|#...#|#...#|.###.|#...#|#...#|.###.",
        "9", ".###.|#...#|#...#|.####|....#|...#.|.##..",
        ".", ".....|.....|.....|.....|.....|.##..|.##..",
        ",", ".....|.....|.....|.....|.##..|..#..|.#...",
        "-", ".....|.....|.....|#####|.....|.....|.....",
        "?", ".###.|#...#|....#|...#.|..#..|.....|..#..",
        "!", "..#..|..#..|..#..|..#..|..#..|.....|..#..",
        "@", ".###.|#...#|#.###|#.#.#|#.###|#....|.###.",
        ":", ".....|.##..|.##..|.....|.##..|.##..|.....",
        ";", ".....|.##..|.##..|.....|.##..|..#..|.#...",
        "/", ".....|....#|...#.|..#..|.#...|#....|.....",
        "(", "...#.|..#..|.#...|.#...|.#...|..#..|...#.",
        ")", ".#...|..#..|...#.|...#.|...#.|..#..|.#...",
        "+", ".....|..#..|..#..|#####|..#..|..#..|.....",
        "*", ".....|#.#.#|.###.|#####|.###.|#.#.#|.....",
        "#", ".#.#.|.#.#.|#####|.#.#.|#####|.#.#.|.#.#.",
        "'", "..#..|..#..|.#...|.....|.....|.....|.....",
    };
    // font 0: menus (white), font 1: clock and score (yellow), font 2: the pause dialog's white box (black);
    // blank columns after each glyph
    static final int[][] FONTS = { {0xFFFFFF, 2}, {0xFFE000, 1}, {0x000000, 2} };
    /**
     * texts() always writes this many rows per glyph, and only rows 0..6 come from GLYPHS, so the
     * eighth row is blank; a value below 7 would cut off the bottom glyph rows.
     */
    static final int FONT_HEIGHT = 8;

    // ---------------------------------------------------------------- menus (p0)
    static final int ON = 1, OFF = 2, MAX = 3;
    /**
     * menus() writes these icons by position, right after its two leading zeros, so the order
     * matters; the values index images in the icon sheet, for example 21..24 are the four yellow
     * arrow images.
     */
    static final int[] HEADER_ICONS = { 14, 21, 22, 23, 24 }; // emptySlotIcon, arrows left, right, up, down
    // decoration groups: per part sprite, x, y (pixels), anchor
    static final int[][][] GROUPS = { {}, { {15, 0, 0, 0} } };
    // text areas: x, y, right, bottom, flags, padding (pixels)
    static final int[][] ENTITIES = {
        {10, 38, 198, 186, 1, 5},   // 0 lists
        {4, 30, 204, 190, 1, 4},    // 1 the panel of every match screen
        {10, 36, 192, 188, 1, 3},   // 2 text pages
    };
    // soft-key bars: left icon, right icon
    static final int[][] BARS = { {0, 1}, {0, 1}, {-1, 1}, {0, -1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {-1, 2}, {1, -1} };

    /**
     * Each constant must equal the position of its screen in the list screens() returns. For
     * example, PAGE = 11 is the first of the five help pages added at 11..15, which is why SENDING
     * is 16. Reordering screens() without renumbering these sends menu rows and the special-screen
     * table in menus() to the wrong screens.
     */
    static final int ROOT = 0, NEW_GAME = 1, SOUND = 2, LANG_A = 3, LANG_B = 4, OPTIONS = 5, RESET = 6, SENT = 7,
            AWARDS = 8, NAME = 9, HELP = 10, PAGE = 11, SENDING = 16, ABOUT = 17, FALLBACK = 18, NOT_SENT = 19,
            MORE_GAMES = 20, CONFIRM = 21, CONTINUE = 22, CARD = 23, NO_SAVE = 24, NOTICE = 25, PAUSE = 26;

    // One screen: type, value (right soft key), background, group, entity, bar, shared kind (types >= 50),
    // then its rows: text id and kind for lists, text ids for the others.
    static List<int[]> screens() {
        // Screens are appended in the order of their indices; the trailing comments give each
        // index, and every entry is one flat int array built by list() or page().
        List<int[]> s = new ArrayList<>();
        // Rows are pairs of text id and target, for example 8, CONTINUE shows text 8 and leads to
        // screen 22. There are eight pairs, so list() stores 8 as the row count.
        s.add(list(0, 107, 8, CONTINUE, 9, NEW_GAME, 10, OPTIONS, 11, AWARDS, 12, HELP, 14, ABOUT,
                16, FALLBACK, 17, 107));                                             // 0 root
        s.add(list(0, 100, 18, 1000, 19, 1001, 20, 1002));                          // 1 new game
        // page() turns this into {50, 108, 0, 1, 2, 4, 1, 108, 21}: type, value, three fixed
        // values, bar 4, one row, kind 108, then text id 21.
        s.add(page(50, 108, 4, 108, 21));                                           // 2 sound question
        // With no rows, list() writes a row count of 0 and the screen is only its seven-value
        // header.
        s.add(list(1, 100));                                                        // 3 language, first start
        s.add(list(1, 100));                                                        // 4 language, options
        // Nine pairs; the language row leads to LANG_B (screen 4) and the reset row to RESET
        // (screen 6).
        s.add(list(0, 100, 22, 102, 23, 103, 24, 113, 25, 170, 4, 171, 26, 172, 27, LANG_B, 28, RESET)); // 5
        s.add(list(0, 100, 30, 106, 31, 100));                                      // 6 reset question
        s.add(page(50, 110, 2, 110, 32));                                           // 7 sent
        // 54 values are six leading values plus one triple for each of the 16 awards, whose text
        // ids run from 79 to 94.
        int[] awards = new int[54];
        awards[0] = 33; awards[1] = 10001; awards[2] = 10000; awards[3] = 34; awards[4] = 10000; awards[5] = 10000;
        // For k = 15 the triple fills indices 51, 52 and 53, so text 94 lands at index 52 and the
        // array is exactly full.
        for (int k = 0; k < 16; k++) {
            awards[6 + 3 * k] = 10001;
            awards[7 + 3 * k] = 79 + k;
            awards[8 + 3 * k] = 10000;
        }
        // The kind passed here is NAME, screen 9, and the row count page() writes is 54.
        s.add(page(60, 100, 0, NAME, awards));                                      // 8 awards
        s.add(page(70, 160, 0, 111, 35, 10000));                                    // 9 name entry
        // Each help row leads to one of the five pages that follow, PAGE to PAGE + 4.
        s.add(list(0, 100, 100, PAGE, 101, PAGE + 1, 102, PAGE + 2, 103, PAGE + 3, 104, PAGE + 4)); // 10 help
        // Ten screens precede this loop, so the five pages, with texts 105..109 and one row each,
        // get indices 11..15.
        for (int n = 0; n < 5; n++)
            s.add(page(80, 100, 2, 100, 105 + n));                                  // 11..15 help pages
        // Unlike most pages, the value here is NOT_SENT and the kind is SENT, two screen indices
        // rather than text ids.
        s.add(page(56, NOT_SENT, 2, SENT, 36));                                     // 16 sending
        s.add(page(51, 100, 2, 100, 10000, 37, 38, 39, 10000));                     // 17 about
        s.add(page(54, 100, 0, 112, 111));                                          // 18 more games browser
        s.add(page(50, 110, 2, 110, 110));                                          // 19 not sent
        s.add(page(55, 107, 0, 107, 112));                                          // 20 more games on exit
        s.add(list(0, 100, 78, 1000, 95, 100));                                     // 21 confirm new game
        s.add(list(0, 100, 18, 1100, 19, 1101, 20, 1102));                          // 22 continue
        s.add(page(50, 100, 3, 100, 115, 10000, 79));                               // 23 award card
        s.add(page(50, 100, 2, 100, 96));                                           // 24 no saved game
        s.add(page(50, 100, 2, 100, 97));                                           // 25 notice
        // Added last, so it sits at index 26, which PAUSE must match.
        s.add(list(0, 109, 8, 109, 113, 114, 12, HELP, 114, 110, 17, 107));         // 26 pause
        return s;
    }

    /**
     * A list header has seven values: type, value, then fixed 0, 1, 0 and 0, and the pair count
     * rows.length / 2. Integer division means the count is the number of complete pairs, though
     * every value in rows is still copied.
     */
    static int[] list(int type, int value, int... rows) {
        int[] head = { type, value, 0, 1, 0, 0, rows.length / 2 };
        return concat(head, rows);
    }

    /**
     * A page header has eight values: type, value, fixed 0, 1 and 2, bar, the raw number of row
     * ids, then kind. For example page(50, 100, 2, 100, 96) gives {50, 100, 0, 1, 2, 2, 1, 100,
     * 96}.
     */
    static int[] page(int type, int value, int bar, int kind, int... rows) {
        int[] head = { type, value, 0, 1, 2, bar, rows.length, kind };
        return concat(head, rows);
    }

    static int[] concat(int[] a, int[] b) {
        // Arrays.copyOf pads the copy with zeros up to the combined length, and the arraycopy
        // below then overwrites that padding with b.
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- sprite sheets
    // the shapes of the single-colour images
    static final int RECT = 0, ROUND = 1, RING = 2;

    /**
     * Indexes returned by colour(), image() and frame() are list positions, so later calls can
     * refer to items made earlier. The same Sheet is later serialized by ani() for frames and
     * sequences, and by bgs() for palettes and images.
     */
    static class Sheet {
        List<int[]> images = new ArrayList<>();      // w, h, shape, palette
        List<int[][]> frames = new ArrayList<>();    // parts: image, x, y
        List<int[][]> sequences = new ArrayList<>(); // steps: frame, dx, dy
        /**
         * A palette array holds one colour per palette set; bgs() reuses the last colour for any
         * set beyond the array's length.
         */
        List<int[]> palettes = new ArrayList<>();    // one colour per palette, per palette set
        /**
         * Number of palette sets; only capSheet() raises it, to 2.
         */
        int sets = 1;

        int colour(int... rgbPerSet) {
            palettes.add(rgbPerSet);
            return palettes.size() - 1;
        }

        int image(int w, int h, int shape, int palette) {
            images.add(new int[] { w, h, shape, palette });
            return images.size() - 1;
        }

        // one image, one frame, one sequence, drawn from its top-left corner or its centre
        void single(int w, int h, int shape, int rgb, boolean centred) {
            // Each call gets a palette of its own. The centred offset uses integer division, so w
            // = 30 gives -15 and an odd width such as 7 gives -3.
            int img = image(w, h, shape, colour(rgb));
            sequence(frame(new int[] { img, centred ? -w / 2 : 0, centred ? -h / 2 : 0 }));
        }

        /**
         * The parts arrays are stored as given; each holds an image index and an x, y offset.
         */
        int frame(int[]... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        /**
         * Every step gets zero dx and dy; capSheet() adds steps with non-zero offsets directly to
         * sequences.
         */
        void sequence(int... framesInOrder) {
            int[][] steps = new int[framesInOrder.length][];
            for (int i = 0; i < steps.length; i++)
                steps[i] = new int[] { framesInOrder[i], 0, 0 };
            sequences.add(steps);
        }
    }

    /**
     * Builds only images and their palettes, with no frames or sequences. Each icon gets its own
     * one-colour palette, so an icon's image index equals its palette index, and the trailing
     * comments give the indices that HEADER_ICONS and GROUPS refer to, such as 15 for the title
     * band.
     */
    static Sheet iconSheet() {
        Sheet s = new Sheet();
        int[][] icons = {
            {10, 8, ROUND, 0x20C020}, {10, 8, RECT, 0xE02020}, {10, 8, RECT, 0x2060E0}, {8, 8, RECT, 0xFFFFFF},
            {8, 8, RECT, 0xFFFFFF}, {8, 8, RECT, 0xFFFFFF}, {8, 8, RECT, 0xFFFFFF}, {8, 8, RECT, 0xFFFFFF},
            {8, 8, RECT, 0xFFFFFF},
            {96, 40, RECT, 0xE0A000},                    // 9 loading logo
            {24, 14, RECT, 0x303030}, {24, 14, RECT, 0x303030},  // 10, 11 soft-key backgrounds
            {20, 12, RECT, 0x80C0FF}, {12, 20, RECT, 0x80C0FF},  // 12, 13 aiming key hints
            {4, 1, RECT, 0x404040},                      // 14 strike-through
            {208, 30, RECT, 0x103010},                   // 15 title band
            {16, 16, RECT, 0x1E6E1E}, {16, 16, RECT, 0x237523}, {16, 16, RECT, 0x1A661A}, {16, 16, RECT, 0x267A26},
            {4, 1, RECT, 0xFFFFFF},                      // 20 strike-through of the selected row
            {6, 7, RECT, 0xFFFF00}, {6, 7, RECT, 0xFFFF00}, {7, 6, RECT, 0xFFFF00}, {7, 6, RECT, 0xFFFF00},
        };
        // The order of the icons table sets each icon's image index.
        for (int[] i : icons)
            s.image(i[0], i[1], i[2], s.colour(i[3]));
        return s;
    }

    /**
     * Shared by the match sheet's side markers and radar dots and by the cap sheet's two palette
     * sets, so the colours stay matched.
     */
    static final int SIDE0 = 0xD02020, SIDE1 = 0x2040D0;

    /**
     * Each single() call adds one image, one frame and one sequence, so the sequence indices in
     * the trailing comments count up by one per call, while hand-built frames with several parts
     * still add only one sequence each. The order of the calls therefore fixes every index.
     */
    static Sheet matchSheet() {
        Sheet s = new Sheet();
        s.single(30, 30, ROUND, 0xFFFFFF, true);          // 0 ball
        // One 104-pixel goal image serves both goal sequences; an x offset of -52 centres it, and
        // a y offset of -12 or 0 puts it wholly above or wholly below the anchor.
        int goal = s.image(104, 12, RECT, s.colour(0xE0E0E0));
        s.sequence(s.frame(new int[] { goal, -52, -12 })); // 1 top goal
        s.sequence(s.frame(new int[] { goal, -52, 0 }));   // 2 bottom goal
        s.single(32, 32, ROUND, 0x104010, true);          // 3 cap shadow
        s.single(28, 28, ROUND, 0x104010, true);          // 4 ball shadow
        s.single(40, 40, RING, 0xFFFF00, true);           // 5 selection ring
        s.single(4, 4, RECT, 0xFFFFFF, false);            // 6 aiming dot
        s.single(90, 29, RECT, 0x202020, false);          // 7 top bar
        // The -20 offset centres this 40-pixel-wide image on its anchor.
        int centre = s.image(40, 29, RECT, s.colour(0x404040));
        s.sequence(s.frame(new int[] { centre, -20, 0 })); // 8 top bar centre
        int off = s.image(10, 10, RECT, s.colour(0x606060));
        int red = s.image(10, 10, RECT, s.colour(SIDE0));
        int blue = s.image(10, 10, RECT, s.colour(SIDE1));
        // Each of these two sequences has two frames. Sequence 9 shows the red square and then the
        // grey one at x -30, and sequence 10 shows grey and then blue at x -60.
        s.sequence(s.frame(new int[] { red, -30, 16 }), s.frame(new int[] { off, -30, 16 }));    // 9
        s.sequence(s.frame(new int[] { off, -60, 16 }), s.frame(new int[] { blue, -60, 16 }));   // 10
        s.single(12, 12, ROUND, 0xFFFFFF, false);         // 11 clock
        for (int n = 0; n < 4; n++)
            s.single(8, 8, RECT, 0xFFFF00, true);         // 12..15 arrows
        // Reads FACES[0..19], so FACES needs at least twenty colours; it has exactly twenty.
        for (int n = 0; n < 20; n++)                      // 16..35 cap faces
            s.single(16, 16, ROUND, FACES[n], true);
        s.single(54, 72, RECT, 0x0A3A0A, false);          // 36 radar
        // The five radar dots become sequences 37..41 in the order of this array.
        int[] dots = { SIDE0, 0xFF8080, SIDE1, 0x80A0FF, 0xFFFFFF };
        for (int c : dots)
            s.single(4, 4, RECT, c, true);                // 37..41 radar dots
        s.single(56, 36, RECT, 0x2A8A2A, false);          // 42 formation pitch
        int line = s.colour(0xFFFFFF);
        // Each of these frames has two parts that share one white palette: a 2-pixel vertical bar
        // centred by its -1 and half-height offsets, and a 28×2 horizontal bar starting at the
        // anchor.
        s.sequence(s.frame(new int[] { s.image(2, 50, RECT, line), -1, -25 }, new int[] { s.image(28, 2, RECT, line), 0, -1 })); // 43
        s.sequence(s.frame(new int[] { s.image(2, 98, RECT, line), -1, -49 }, new int[] { s.image(28, 2, RECT, line), 0, -1 })); // 44
        s.single(120, 40, RECT, 0xFF8000, true);          // 45 goal burst
        // Offset -60 with a height of 60 puts the backdrop wholly above its anchor.
        int backdrop = s.image(208, 60, RECT, s.colour(0x082008));
        s.sequence(s.frame(new int[] { backdrop, 0, -60 })); // 46 backdrop
        int[] confetti = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000, 0xFFFFFF };
        for (int c : confetti)
            s.single(4, 4, RECT, c, true);                // 47..54 confetti
        s.single(28, 28, RING, 0xFFFF00, true);           // 55 bracket marker
        s.single(4, 4, RECT, 0x808080, true);             // 56 radar obstacle
        return s;
    }

    static final int[] FACES = { 0xFFD700, 0xFF6347, 0x7FFF00, 0x00CED1, 0x9370DB, 0xFF69B4, 0xCD853F,
        0x40E0D0, 0xADFF2F, 0xFFA500, 0x8B0000, 0x4B0082, 0x2F4F4F, 0xF0E68C, 0x00FA9A, 0xDC143C, 0x1E90FF,
        0xB8860B, 0x808000, 0xE9967A };

    /**
     * With sets = 2 and one two-colour body palette, the same cap images come out red in set 0 and
     * blue in set 1. Each of the four kick sequences repeats the still frame with offsets of 0, 2,
     * 4 and 2 pixels along its direction; for {1, -1} the steps are (0, 0), (2, -2), (4, -4), (2,
     * -2).
     */
    static Sheet capSheet() {
        Sheet s = new Sheet();
        s.sets = 2;
        int body = s.colour(SIDE0, SIDE1);
        // Both frames are centred on their anchor: -16 for the 32-pixel image and -14 for the
        // 28-pixel one.
        int still = s.frame(new int[] { s.image(32, 32, ROUND, body), -16, -16 });
        int kicked = s.frame(new int[] { s.image(28, 28, ROUND, body), -14, -14 });
        s.sequence(still);   // 0 still
        s.sequence(kicked);  // 1 after the kick
        int[][] directions = { {1, -1}, {-1, -1}, {1, 1}, {-1, 1} };
        for (int[] d : directions) { // 2..5 the kick in four directions
            int[][] steps = new int[4][];
            int[] reach = { 0, 2, 4, 2 };
            for (int i = 0; i < 4; i++)
                steps[i] = new int[] { still, d[0] * reach[i], d[1] * reach[i] };
            s.sequences.add(steps);
        }
        return s;
    }

    /**
     * track selects the base grass colour, so only 0, 1 and 2 are valid; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    static Sheet pitchSheet(int track) {
        Sheet s = new Sheet();
        int[] grass = { 0x2E8B2E, 0x3A7A2A, 0x2A7A4A };
        for (int n = 0; n < 8; n++)                        // 0..7 pitch tiles
            s.single(32, 32, RECT, grass[track] + (n & 1) * 0x060606, false);
        int white = s.colour(0xFFFFFF);
        int bar = s.image(32, 2, RECT, white);
        // Sixteen sequences, each with a new frame that places the one shared 2-pixel line at y
        // 15, the middle rows of a 32-pixel tile.
        for (int n = 8; n < 24; n++)                       // 8..23 pitch lines
            s.sequence(s.frame(new int[] { bar, 0, 15 }));
        int[] obstacles = { 0x8B4513, 0x808080, 0x556B2F, 0xA0522D };
        for (int c : obstacles)                            // 24..27 obstacles
            s.single(16, 16, ROUND, c, true);
        return s;
    }

    /**
     * Layout: frame count and sequence count as shorts, the byte 2, then for each frame a
     * part-count byte and each part's image as a byte with x and y as shorts, then for each
     * sequence a step-count byte and each step's frame, dx and dy as shorts. writeByte keeps only
     * the low 8 bits, so part counts, step counts and image indices must stay below 256, and
     * negative offsets are written as two's-complement shorts.
     */
    static byte[] ani(Sheet s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(s.frames.size());
        out.writeShort(s.sequences.size());
        out.writeByte(2); // shorts for every position
        for (int[][] parts : s.frames) {
            out.writeByte(parts.length);
            for (int[] p : parts) {
                out.writeByte(p[0]);
                out.writeShort(p[1]);
                out.writeShort(p[2]);
            }
        }
        for (int[][] steps : s.sequences) {
            out.writeByte(steps.length);
            for (int[] st : steps) {
                out.writeShort(st[0]);
                out.writeShort(st[1]);
                out.writeShort(st[2]);
            }
        }
        return bytes.toByteArray();
    }

    // .bgs: version 1, palette sets, two-colour palettes (transparent, colour), palette-index images
    static byte[] bgs(Sheet s) throws IOException {
        // Layout after the four-byte header: set count, palettes per set, the mapping table, the
        // total palette count and the palettes, then one entry per image, one size record per
        // image and finally the pixel data of every image in the same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 'B', 'G', 'S', 1 });
        int mapSize = s.palettes.size();
        out.writeByte(s.sets);
        out.writeByte(mapSize);
        // One mapping entry per set and palette, set × mapSize + p. For the cap sheet, with one
        // palette and two sets, this writes 0 and 1.
        for (int set = 0; set < s.sets; set++)
            for (int p = 0; p < mapSize; p++)
                out.writeByte(set * mapSize + p);
        out.writeByte(mapSize * s.sets);
        for (int set = 0; set < s.sets; set++) {
            for (int[] rgb : s.palettes) {
                // A palette with fewer colours than sets repeats its last colour, so one-colour
                // palettes look the same in every set.
                int c = rgb[Math.min(set, rgb.length - 1)];
                out.writeByte(1);
                // The (byte) casts keep the low 8 bits of each shift, so c >> 16 gives red, c >> 8
                // green and c itself blue.
                out.write(new byte[] { 0, 0, 0, (byte) (c >> 16), (byte) (c >> 8), (byte) c });
                out.writeByte(1);
                out.write(new byte[] { 0, 1 });
            }
        }
        out.writeByte(s.images.size());
        // Image i points at pixel block i, so the entries, the size records and the pixel blocks
        // must all stay in the same order.
        for (int i = 0; i < s.images.size(); i++) {
            out.writeByte(0);                  // no transform
            out.writeByte(s.images.get(i)[3]); // palette
            out.writeByte(i);                  // its own pixel data
        }
        out.writeByte(s.images.size());
        for (int[] img : s.images) {
            out.writeShort(img[0]);
            out.writeShort(img[1]);
            out.writeByte(0);
        }
        for (int[] img : s.images)
            out.write(pixels(img[0], img[1], img[2]));
        return bytes.toByteArray();
    }

    /**
     * Measures the distance from each pixel's centre to the image centre, with r half the smaller
     * side. RECT fills every pixel, ROUND fills d ≤ r, and RING fills only the band where r - 3 ≤
     * d ≤ r.
     */
    static byte[] pixels(int w, int h, int shape) {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - w / 2.0, dy = y + 0.5 - h / 2.0, r = Math.min(w, h) / 2.0;
                double d = Math.sqrt(dx * dx + dy * dy);
                // && binds tighter than ||, so RECT always passes. For a 40×40 ring, r = 20: pixel
                // (0, 20) has d ≈ 19.5 and is set, while the centre pixel (20, 20) has d ≈ 0.7 and
                // stays clear. For the 30×30 ball, the corner pixel has d ≈ 20.5 > 15 and stays
                // clear.
                boolean in = shape == RECT || d <= r && (shape == ROUND || d >= r - 3);
                px[y * w + x] = (byte) (in ? 1 : 0);
            }
        return px;
    }

    // ---------------------------------------------------------------- fonts and texts (r)
    static byte[] texts() throws IOException {
        // A TreeMap keeps the glyphs sorted by character, so chars is ascending and the
        // binarySearch further down finds each glyph's index. If GLYPHS named the same character
        // twice, the later bitmap would win.
        TreeMap<Character, String> glyphs = new TreeMap<>();
        // GLYPHS alternates character and bitmap, so its length must be even.
        for (int i = 0; i < GLYPHS.length; i += 2)
            glyphs.put(GLYPHS[i].charAt(0), GLYPHS[i + 1]);
        char[] chars = new char[glyphs.size()];
        int n = 0;
        for (char c : glyphs.keySet())
            chars[n++] = c;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(FONTS.length);
        // Each font writes its glyph count, height, the short 6, one width byte per glyph, its
        // colour, the bitmaps and a zero short. All three fonts share the same glyph order.
        for (int[] font : FONTS) {
            int blank = font[1];
            out.writeShort(chars.length);
            out.writeByte(FONT_HEIGHT);
            out.writeShort(6);
            for (char c : chars)
                out.writeByte((c == ' ' ? 3 : 5) + blank + 1);
            int rgb = font[0];
            out.write(new byte[] { 0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
            for (char c : chars) {
                String[] rows = glyphs.get(c).split("\\|");
                // The bitmap is one column narrower than the width byte: 'A' in font 1 is 6 × 8 =
                // 48 bytes.
                int w = (c == ' ' ? 3 : 5) + blank;
                for (int y = 0; y < FONT_HEIGHT; y++)
                    for (int x = 0; x < w; x++)
                        out.writeByte(y < 7 && x < 5 && rows[y].charAt(x) == '#' ? 1 : 0);
            }
            out.writeShort(0); // no accents
        }
        // For each font, the glyph count, then each character XORed with its index as a two-byte
        // char, then a zero byte. For example ' ' at index 0 stays 0x20, and '!' at index 1
        // becomes 0x21 ^ 1 = 0x20.
        for (int f = 0; f < FONTS.length; f++) {
            out.writeInt(chars.length);
            for (int i = 0; i < chars.length; i++)
                out.writeChar(chars[i] ^ i);
            out.writeByte(0);
        }
        // Two language entries, each with a code, a zero byte and an empty UTF string.
        out.writeByte(2);
        for (int lang = 0; lang < 2; lang++) {
            out.writeUTF(lang == 0 ? "PL" : "EN");
            out.writeByte(0);
            out.writeUTF("");
        }
        // count is the highest id plus one, 116 here. Ids missing from TEXTS are written as "-",
        // which has a glyph; with a repeated id, the later row wins.
        int count = 0;
        for (Object[] t : TEXTS)
            count = Math.max(count, (Integer) t[0] + 1);
        for (int lang = 0; lang < 2; lang++) {
            out.writeUTF(lang == 0 ? "PL" : "EN");
            out.writeInt(count);
            String[] byId = new String[count];
            for (Object[] t : TEXTS)
                byId[(Integer) t[0]] = (String) t[Math.min(1 + lang, t.length - 1)];
            for (int id = 0; id < count; id++) {
                String text = byId[id] == null ? "-" : byId[id];
                out.writeByte(id == 15 ? 4 : 2); // font 2 for the pause dialog, else font 0
                out.writeByte(0);
                // '|' splits a text into lines, so "A|B" becomes two lines, each stored as its
                // length followed by one glyph index per character. Only characters present in
                // GLYPHS are allowed: a lowercase letter, for example, stops the build with the
                // IllegalArgumentException below, which names the text id.
                String[] lines = text.split("\\|");
                out.writeInt(lines.length);
                for (String line : lines) {
                    out.writeInt(line.length());
                    for (char c : line.toCharArray()) {
                        int index = Arrays.binarySearch(chars, c);
                        if (index < 0)
                            throw new IllegalArgumentException("no glyph for '" + c + "' in text " + id);
                        out.writeByte(index);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Collects every value in a flat list: two zeros, the header icons, ON, OFF and MAX, the
     * decoration groups, the text areas, the soft-key bars, eight special screen indices, then the
     * screen count and every screen's values. Everything is written as shorts, so each value must
     * fit in 16 bits; the largest here is 10001.
     */
    static byte[] menus() throws IOException {
        List<Integer> p = new ArrayList<>();
        p.add(0);
        p.add(0);
        for (int icon : HEADER_ICONS)
            p.add(icon);
        p.add(ON);
        p.add(OFF);
        p.add(MAX);
        p.add(GROUPS.length);
        for (int[][] group : GROUPS) {
            p.add(group.length);
            for (int[] part : group) {
                p.add(part[0]);
                // Part coordinates go through grid(), so each becomes two values, while the sprite
                // and anchor stay single.
                grid(p, part[1]);
                grid(p, part[2]);
                p.add(part[3]);
            }
        }
        p.add(ENTITIES.length);
        for (int[] e : ENTITIES) {
            // Each area's x, y, right and bottom become grid pairs, eight values, followed by
            // flags and padding as single values.
            for (int i = 0; i < 4; i++)
                grid(p, e[i]);
            p.add(e[4]);
            p.add(e[5]);
        }
        p.add(BARS.length);
        for (int[] bar : BARS) {
            p.add(bar[0]);
            p.add(bar[1]);
        }
        // Screen indices written in this fixed order, ending with a 0.
        int[] special = { ROOT, PAUSE, SOUND, LANG_A, LANG_B, FALLBACK, MORE_GAMES, 0 };
        for (int v : special)
            p.add(v);
        List<int[]> screens = screens();
        p.add(screens.size());
        for (int[] s : screens)
            for (int v : s)
                p.add(v);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The short count comes first, so the file is 2 + 2 × p.size() bytes.
        out.writeShort(p.size());
        for (int v : p)
            out.writeShort(v);
        return bytes.toByteArray();
    }

    // a position on the 128 grid plus a pixel offset: the pixels are all in the offset
    static void grid(List<Integer> p, int pixels) {
        p.add(0);
        p.add(pixels);
    }

    // ---------------------------------------------------------------- images, splash, music
    static byte[] png(int w, int h, int rgb) throws IOException {
        // Fills every pixel with one RGB colour and encodes the image as PNG with ImageIO.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void pngs(DataOutputStream out, byte[]... images) throws IOException {
        // An image count, then each PNG as its byte length followed by its bytes.
        out.writeInt(images.length);
        for (byte[] image : images) {
            out.writeInt(image.length);
            out.write(image);
        }
    }

    // splash screens: time shown (ms), background colour, one centred image
    static final int[][] SPLASH = { {900, 0x000000}, {700, 0x102040} };

    static byte[] splash() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One PNG, then three shorts (0, screen count, 0), then eleven shorts per screen:
        // duration, red, green, blue, one image, image 0, x as grid 64 plus offset 0, y as grid 64
        // plus offset 0, and the anchor. For example {700, 0x102040} gives 700, 16, 32, 64.
        pngs(out, png(120, 60, 0xE0A000));
        out.writeShort(0);
        out.writeShort(SPLASH.length);
        out.writeShort(0);
        for (int[] screen : SPLASH) {
            out.writeShort(screen[0]);
            out.writeShort(screen[1] >> 16 & 0xFF);
            out.writeShort(screen[1] >> 8 & 0xFF);
            out.writeShort(screen[1] & 0xFF);
            out.writeShort(1);
            out.writeShort(0);  // image 0
            out.writeShort(64); // centre of the 128 grid
            out.writeShort(0);
            out.writeShort(64);
            out.writeShort(0);
            out.writeShort(3);  // HCENTER | VCENTER
        }
        return bytes.toByteArray();
    }

    static byte[] moreGames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Two 40×40 images, one reddish and one bluish.
        pngs(new DataOutputStream(bytes), png(40, 40, 0xC03030), png(40, 40, 0x3030C0));
        return bytes.toByteArray();
    }

    // songs: the menu loop, the goal jingle, the whistle (MIDI note numbers, 96 ticks a beat)
    static final int[][] SONGS = { {60, 64, 67, 72, 67, 64}, {72, 76, 79, 84}, {84, 84} };

    /**
     * Each note is a note-on at delta 0 with velocity 100, then a note-off 0x30 = 48 ticks later
     * on channel 0. At 96 ticks a beat each note lasts half a beat, so the whistle {84, 84} lasts
     * one beat. Note numbers must be below 128 to be valid MIDI data bytes, and 48 fits a one-byte
     * delta.
     */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            track.write(new byte[] { 0x30, (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Header: length 6, format 0, one track and 96 ticks per quarter note; the track length
        // written below is the number of event bytes, including the end-of-track meta event.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // FileOutputStream replaces any existing file, and try-with-resources closes it even when
        // the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // A missing argument throws ArrayIndexOutOfBoundsException. The result of mkdirs() is not
        // checked, so a directory that cannot be made surfaces as a FileNotFoundException from the
        // first write.
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "r", texts());
        write(dir, "p0", menus());
        // The icon sheet has no frames or sequences, so only its .bgs data is written.
        write(dir, "mb", bgs(iconSheet()));
        write(dir, "s", splash());
        write(dir, "mg", moreGames());
        // One Sheet feeds both files, so the image indices in h.ani match the image entries in
        // h.bgs; the same holds for the cap and pitch sheets.
        Sheet match = matchSheet();
        write(dir, "h.ani", ani(match));
        write(dir, "h.bgs", bgs(match));
        Sheet caps = capSheet();
        write(dir, "k.ani", ani(caps));
        write(dir, "k.bgs", bgs(caps));
        // One pitch sheet per grass colour, written as st0, st1 and st2.
        for (int t = 0; t < 3; t++) {
            Sheet pitch = pitchSheet(t);
            write(dir, "st" + t + ".ani", ani(pitch));
            write(dir, "st" + t + ".bgs", bgs(pitch));
        }
        // Song n goes to the file "ns", so the menu loop is 0s, the goal jingle 1s and the whistle
        // 2s.
        for (int n = 0; n < SONGS.length; n++)
            write(dir, n + "s", midi(SONGS[n]));
    }
}
