/*
 * Runs a turn-based football game in which the players are discs flicked at a ball, along with the
 * screens around a match: player count, card picking, formations, kickoff draw, results, an
 * eight-player bracket and penalty series. All state is static; update() handles one frame of the
 * screen held in state, drawScreen() draws it, and pushState, popState and enterState keep a small
 * screen stack and run each screen's entry work. Inside a match, subMode steps through choosing a
 * player, aiming, running updatePhysics (with collideEntities and bounceOffWalls) and goal or
 * half-time messages, driven by setSubMode and nextTurn. Keys reach the handlers through
 * pendingKey. saveSlot copies the live game into per-mode arrays, which save and load write and
 * read in one fixed order and resumeMode puts back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RaceGame {

	/**
	 * Shared generator that randomInt draws from.
	 */
	public static final Random random = new Random();
	/**
	 * Last key code; mapKeyCode turns device keys into the 700 series. Handlers that consume a
	 * one-shot key set it back to 0. Keys they leave in place act again every frame until
	 * clearPendingKey runs, which is how holding a key keeps raising power or turning.
	 */
	public static int pendingKey = 0;
	/**
	 * Frames since enterState last ran; the loading screen (state 1) and the kickoff draw (state
	 * 6) use it as their timer.
	 */
	private static int tick = 0;
	/**
	 * One flag per game mode, 0 to 2, telling whether that mode has an unfinished game. popState
	 * clears it when the screen stack empties, and load copies it from the saved flags.
	 */
	public static boolean[] slotInProgress = new boolean[3];
	/**
	 * Current mode, 0 to 2; it indexes maxPlayers and every per-mode saved array. Mode 1 runs the
	 * eight-player bracket, mode 2 goes from card picking straight to a penalty series, and mode 0
	 * plays one match.
	 */
	private static int gameMode;
	/**
	 * Screen number handled by update and drawScreen: 0 match, 1 loading, 2 player count, 3 card
	 * picker, 4 pairing preview, 5 formation, 6 kickoff draw, 7 result, 8 bracket, 9 champion, 10
	 * penalty series, 11 the screen shown when no human is left in the bracket.
	 */
	public static int state;
	/**
	 * Screen stack of up to 20 entries, with the top at fieldStack[stackDepth - 1]; callers set
	 * stackDepth to 0 before pushing a screen that starts over, which keeps it shallow.
	 */
	private static int[] fieldStack = new int[20];
	private static int stackDepth = 0;
	/**
	 * Number of human players, kept in 1..maxPlayers[gameMode]; players with an index at or above
	 * it are played by the computer.
	 */
	private static int humanCount;
	/**
	 * Players per mode: two for a single match or a penalty series, eight for the bracket.
	 */
	private static int[] maxPlayers = new int[] { 2, 8, 2 };
	/**
	 * Card picked by each player, a cell 0 to 19 of the 5 by 4 picker grid; -1 means not chosen
	 * yet. The picker does not let two players keep the same card.
	 */
	private static int[] choices = new int[8];
	private static int choiceIndex;
	/**
	 * True for players controlled by the computer; filled from humanCount when the picker opens.
	 */
	private static boolean[] choiceComputer = new boolean[8];
	/**
	 * Player indices of the two players in the current face-off.
	 */
	private static int pairA;
	private static int pairB;
	/**
	 * Bracket slots holding player indices, -1 when empty: 0 to 7 first round, 8 to 11 second
	 * round, 12 and 13 final, 14 champion. Match number stage uses slots 2*stage and 2*stage + 1.
	 */
	private static int[] lineup = new int[15];
	/**
	 * Card and computer flag for each bracket player, copied from choices and choiceComputer once
	 * the picker is done.
	 */
	private static int[] lineupCards = new int[8];
	private static boolean[] lineupComputer = new boolean[8];
	/**
	 * Bracket match being played, 0 to 6: 0 to 3 first round, 4 and 5 second round, 6 final; 7
	 * means the bracket is over.
	 */
	private static int stage;
	/**
	 * When true, a match started from the kickoff draw uses 19 entity slots with obstacles in the
	 * last four; otherwise 15.
	 */
	public static boolean obstaclesEnabled = true;
	/**
	 * Aim skill given to newly started matches and penalty series; save writes it and load reads
	 * it back.
	 */
	public static int aiLevel = 1;
	/**
	 * Camera position in field units (1024 per pixel); updateCamera eases it toward cameraTarget
	 * by cameraStep each frame.
	 */
	private static int cameraX;
	private static int cameraY;
	private static int cameraStepX;
	private static int cameraStepY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	/**
	 * Whole-pixel camera position, camera >> 10, which drawPitch applies to every screen
	 * coordinate.
	 */
	private static int cameraPixelX;
	private static int cameraPixelY;
	/**
	 * Number of entity slots in use. Slots 0 to 4 are side 0's players, 5 to 9 side 1's, 10 to 13
	 * goal posts, 14 the ball and 15 to 18 obstacles. Entity loops stop at this count, so
	 * obstacles take part only when it is 19.
	 */
	private static int entityCount;
	/**
	 * Per-entity arrays indexed by slot. power is the shot strength; raisePower and lowerPower
	 * keep it between 100 and 600.
	 */
	private static int[] power = new int[19];
	/**
	 * 0 or 1 for the two sides' players, 2 the ball, 3 posts and players parked out of play, 4 to
	 * 7 obstacle sprites.
	 */
	private static int[] kind = new int[19];
	/**
	 * Position in field units, 1024 per pixel, with 0,0 at the centre spot; drawPitch flips Y, so
	 * positive Y is up on screen.
	 */
	private static int[] posX = new int[19];
	private static int[] posY = new int[19];
	/**
	 * Approximate speed from approxMagnitude, rescaled by friction and collisions.
	 */
	private static int[] speedMag = new int[19];
	private static int[] velX = new int[19];
	private static int[] velY = new int[19];
	/**
	 * Half of the velocity, applied once in each of the two half steps of updatePhysics.
	 */
	private static int[] stepX = new int[19];
	private static int[] stepY = new int[19];
	private static int[] launchSpeed = new int[19];
	private static int[] radius = new int[19];
	/**
	 * Aim in whole degrees, 0 to 359: 0 moves toward positive Y, 90 toward positive X.
	 */
	private static int[] angle = new int[19];
	// a mass of 100 marks an entity that does not move
	private static int[] mass = new int[19];
	/**
	 * Animation state: 0 idle, 2 to 5 a kick animation picked by shot direction, 1 once that
	 * animation has ended. animFrame is the frame within it.
	 */
	private static int[] animState = new int[19];
	private static int[] animFrame = new int[19];
	private static boolean[] collided = new boolean[19];
	private static int resetCount = 0;
	/**
	 * Entity the side to move is controlling; the aiming line, the minimap highlight and the kick
	 * animation refer to it.
	 */
	private static int activeEntity;
	/**
	 * Field background as 13 columns by 16 rows of 32-pixel tiles, indexed [column][row]. In
	 * overlayTiles, -1 marks a cell with nothing drawn.
	 */
	private static byte[][] groundTiles = new byte[13][16];
	private static byte[][] overlayTiles = new byte[13][16];
	/**
	 * Pitch type 0 to 2; it picks the friction entry and the /st<id> tile files. loadedPitch
	 * remembers which set is loaded, so the loading screen reloads only on a change, and -1 forces
	 * a reload.
	 */
	private static int pitchId;
	private static int loadedPitch;
	/**
	 * Speed lost per physics step is friction * 10045 >> 10: 588, 1177 or 882 field units for
	 * pitches 0, 1 and 2.
	 */
	private static int[] friction = new int[] { 60, 120, 90 };
	/**
	 * Side whose turn it is, 0 or 1; the formation screen and the kickoff draw reuse it for the
	 * side being shown.
	 */
	private static int selectedIndex;
	/**
	 * Side that began the first half; finishHalf gives the second half to the other side.
	 */
	private static int kickoffSide;
	/**
	 * End each side plays. Team 0 starts in the positive-Y half facing 180 degrees and scores in
	 * the negative-Y goal; team 1 is the mirror. finishHalf swaps them.
	 */
	private static int[] sideTeam = new int[2];
	/**
	 * Card of each side, drawn as sprite 16 + card and described by text 40 + card.
	 */
	private static int[] sideCard = new int[2];
	/**
	 * Formation 0 to 3 of each side; initTeam puts 4 - formation players in the back row and the
	 * rest in the front row.
	 */
	private static int[] sideFormation = new int[2];
	/**
	 * Goals in regular play; a finished penalty series adds sideWins to it.
	 */
	private static int[] sideScore = new int[2];
	private static boolean[] sideComputer = new boolean[2];
	/**
	 * Phase of the current turn: 0 choosing a player, 1 aiming, 2 physics running, 3 goal shown, 4
	 * kickoff message, 5 half-time message. setSubMode changes it and runs its side effects; the
	 * penalty series assigns it directly.
	 */
	public static int subMode;
	/**
	 * Set by startMatch. True when a saved match is being brought back, so the loading screen
	 * neither resets the field nor enters the match afresh.
	 */
	private static boolean resuming;
	/**
	 * Entity the camera follows.
	 */
	private static int focusIndex;
	/**
	 * Degrees turned per frame while a turn key is held. It starts at 1, grows by one each frame
	 * up to 45, and drops back to 1 on any frame without a turn key.
	 */
	private static int turnRate;
	/**
	 * Power change per frame while up or down is held, rising from 10 to 30 and reset to 10 on
	 * release.
	 */
	private static int accelRate;
	/**
	 * Match clock in frames; drawPitch shows it as elapsedTicks * 66 / 1000 seconds.
	 */
	private static int elapsedTicks;
	/**
	 * Frames per half: 3637 * 66 / 1000 = 240 seconds, shown as 4:00.
	 */
	private static int halfDuration = 3637;
	private static int halvesPlayed;
	/**
	 * Frames since the turn began; when it reaches idleLimit the turn passes to the other side.
	 */
	private static int idleTicks;
	/**
	 * 455 frames, shown as 455 * 66 / 1000 = 30 seconds on the turn timer.
	 */
	private static int idleLimit = 455;
	/**
	 * Computer aim error for this match: 0 adds up to about 32 pixels per axis, 1 about 11, and
	 * any other value none.
	 */
	private static int aimSkill = 1;
	/**
	 * Computer shot search. bestIndex is the best shooter so far. bestDistance is the ball's
	 * remaining distance to the goal after that shot, or -1 once a shot scores. pathStep counts
	 * the frames of the search this turn.
	 */
	private static int bestIndex;
	/**
	 * Power the computer will shoot with; set to 600 once the search is done.
	 */
	private static int initialSpeed;
	/**
	 * For the computer's match shot this holds the entity to aim at (14, the ball), or -1 when no
	 * trial gave a plan; in a penalty series it holds an angle in degrees.
	 */
	private static int initialAngle;
	/**
	 * Sideways shift of the aim point: -1, 0 or 1 times 16 pixels.
	 */
	private static int initialOffset;
	private static int bestDistance;
	private static int pathStep;
	/**
	 * Motion fields saved before a dry-run shot and put back by restoreEntities.
	 */
	private static int[] backupPosX = new int[19];
	private static int[] backupPosY = new int[19];
	private static int[] backupSpeedMag = new int[19];
	private static int[] backupVelX = new int[19];
	private static int[] backupVelY = new int[19];
	private static int[] backupMass = new int[19];
	/**
	 * True while the computer tests a shot; bounceOffWalls, collideEntities and updatePhysics then
	 * skip scoring, sound, vibration and animation.
	 */
	private static boolean simulating = false;
	/**
	 * Manual camera pan in field units. It is added to the camera target in the choose and aim
	 * phases and cleared when the selection changes.
	 */
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	/**
	 * Scroll offset of the bracket screen in pixels.
	 */
	private static int bracketX = 0;
	private static int bracketY = 0;
	/**
	 * Penalty goals per side during a penalty series.
	 */
	private static int[] sideWins = new int[2];
	/**
	 * Kicks taken in the series; the round shown is 1 + roundCount / 2.
	 */
	private static int roundCount;
	/**
	 * Series step: 0 shooter aims, 1 keeper aims, 2 both move, 3 goal shown.
	 */
	private static int shootoutPhase;
	/**
	 * True when the match runs as a penalty series, on screen 10 instead of 0.
	 */
	private static boolean penaltyShootout;
	/**
	 * Ticker at the bottom of the match screen: a text id or string, its width and the current
	 * scroll position.
	 */
	private static String messageText = null;
	private static int messageId = -1;
	private static int messageIcon = -1;
	private static int messageWidth = 0;
	private static int messageScroll = 0;
	/**
	 * Pixels the ticker moves left per frame.
	 */
	private static int scrollSpeed = 5;
	/**
	 * When true, drawPitch draws the minimap of all entities.
	 */
	public static boolean showHud = true;
	/**
	 * Falling particles on the champion screen. Positions and speeds are in 1024ths of a pixel,
	 * and particleKind is the sprite frame.
	 */
	private static int particleCount;
	private static int[] particleKind = new int[30];
	private static int[] particleFrame = new int[30];
	private static int[] particleX = new int[30];
	private static int[] particleY = new int[30];
	private static int[] particleVx = new int[30];
	private static int[] particleVy = new int[30];
	// sine of 0..90 degrees, scaled by 1024
	private static final int[] sineTable
			= { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230,
					248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433,
					449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616,
					630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
					784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896,
					904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979,
					984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016,
					1018, 1020, 1022, 1023, 1023, 1024, 1024 };

	private static boolean savedObstacles;
	private static boolean[] savedSlotActive = new boolean[3];
	/**
	 * Per-mode snapshot of a match, one row per game mode. saveSlot fills it, save writes it, load
	 * reads it and resumeMode copies it back.
	 */
	private static byte[] savedState = new byte[3];
	private static int[] savedElapsed = new int[3];
	private static byte[] savedHalvesPlayed = new byte[3];
	private static int[] savedIdleTicks = new int[3];
	private static byte[] savedEntityCount = new byte[3];
	private static byte[] savedAimSkill = new byte[3];
	private static short[][] savedPower = new short[3][19];
	private static byte[][] savedKind = new byte[3][19];
	private static int[][] savedPosX = new int[3][19];
	private static int[][] savedPosY = new int[3][19];
	private static int[][] savedSpeedMag = new int[3][19];
	private static int[][] savedVelX = new int[3][19];
	private static int[][] savedVelY = new int[3][19];
	private static int[][] savedLaunchSpeed = new int[3][19];
	private static int[][] savedRadius = new int[3][19];
	private static short[][] savedAngle = new short[3][19];
	private static byte[][] savedMass = new byte[3][19];
	private static byte[][] savedAnimState = new byte[3][19];
	private static byte[][] savedAnimFrame = new byte[3][19];
	private static byte[] savedActiveEntity = new byte[3];
	private static byte[] savedPitchId = new byte[3];
	private static byte[] savedSide = new byte[3];
	private static byte[] savedKickoffSide = new byte[3];
	private static byte[][] savedSideTeam = new byte[3][2];
	private static byte[][] savedSideCard = new byte[3][2];
	private static byte[][] savedSideFormation = new byte[3][2];
	private static byte[][] savedSideScore = new byte[3][2];
	private static boolean[][] savedSideComputer = new boolean[3][2];
	private static byte[] savedSubMode = new byte[3];
	private static byte[][] savedSideWins = new byte[3][2];
	private static byte[] savedRoundCount = new byte[3];
	private static byte[] savedShootoutPhase = new byte[3];
	private static boolean[] savedPenaltyShootout = new boolean[3];
	/**
	 * Bracket snapshot, kept once rather than per mode because only mode 1 uses the bracket.
	 */
	private static byte[] savedLineup = new byte[15];
	private static byte[] savedLineupCards = new byte[8];
	private static boolean[] savedLineupComputer = new boolean[8];
	private static byte savedStage;

	/**
	 * Turns obstacles back on; all game state is static and set up by the field initialisers.
	 */
	public RaceGame(BP midlet) {
		obstaclesEnabled = true;
	}

	/**
	 * Loads animation banks for a scene. Scenes 0 and 2 load nothing. Scene 5 also clears
	 * loadedPitch, so the next loading screen reloads the pitch tiles. Scenes 6 and 7 load the
	 * same files into banks 3 and 4, which drawPitch uses for side 0 and side 1 players. Other
	 * values do nothing.
	 */
	public static void loadSceneAssets(int sceneId) {
		if (sceneId == 0 || sceneId == 2)
			return;
		else if (sceneId == 5) {
			loadedPitch = -1;
			Sprite.loadAnimation("/h.ani", "/h.bgs", 2, 0);
		}
		else if (sceneId == 6)
			Sprite.loadAnimation("/k.ani", "/k.bgs", 3, 0);
		else if (sceneId == 7)
			Sprite.loadAnimation("/k.ani", "/k.bgs", 4, 1);
	}

	/**
	 * Wraps text entries to the width of panel 1 for the given language; these are entries this
	 * class later draws in its screens.
	 */
	public static void wrapMatchTexts(int lang) {
		short panelSize = GameCanvas2.entityWidth[1];
		GameCanvas2.wrapText(60, panelSize, lang);
		GameCanvas2.wrapText(61, panelSize, lang);
		GameCanvas2.wrapText(62, panelSize, lang);
		GameCanvas2.wrapText(63, panelSize, lang);
		GameCanvas2.wrapText(64, panelSize, lang);
		GameCanvas2.wrapText(65, panelSize, lang);
		GameCanvas2.wrapText(66, panelSize, lang);
		GameCanvas2.wrapText(67, panelSize, lang);
		GameCanvas2.wrapText(68, panelSize, lang);
		GameCanvas2.wrapText(70, panelSize, lang);
		GameCanvas2.wrapText(71, panelSize, lang);
		GameCanvas2.wrapText(72, panelSize, lang);
		GameCanvas2.wrapText(73, panelSize, lang);
		GameCanvas2.wrapText(98, panelSize, lang);
		GameCanvas2.wrapText(99, panelSize, lang);
	}

	// game keys: 700/707 select, 701 up, 702 down, 703 left, 704 right, 705 back
	public static void mapKeyCode(int keyCode) {
		// Codes 299 to 305 become game keys. Any other code, such as the 310 to 313 camera pan
		// keys, passes through unchanged.
		int mapped = keyCode;
		switch (keyCode) {
		case 299: mapped = 700; break;
		case 300: mapped = 701; break;
		case 301: mapped = 702; break;
		case 302: mapped = 703; break;
		case 303: mapped = 704; break;
		case 304: mapped = 707; break;
		case 305: mapped = 705; break;
		}
		pendingKey = mapped;
	}

	/**
	 * Drops whatever key is pending, whichever key was released, so a held key stops repeating.
	 */
	public static void clearPendingKey(int keyCode) {
		pendingKey = 0;
	}

	/**
	 * Pushes a screen and runs its entry actions; at most 20 screens fit.
	 */
	private static void pushState(int newState) {
		fieldStack[stackDepth] = newState;
		stackDepth++;
		enterState(fieldStack[stackDepth - 1]);
	}

	/**
	 * Goes back to the screen below and runs its entry actions again. When the stack empties, the
	 * mode's game is marked finished and saved, and control goes back to GameCanvas2 with state 2.
	 */
	private static void popState() {
		stackDepth--;
		if (stackDepth <= 0) {
			stackDepth = 0;
			slotInProgress[gameMode] = false;
			saveSlot();
			GameCanvas2.processKeyRelease();
			GameCanvas2.setState((byte) 2);
		} else {
			enterState(fieldStack[stackDepth - 1]);
		}
	}

	/**
	 * Runs one frame of the current screen. Handlers compare pendingKey with the mapped codes, and
	 * most clear it after use so that one press acts once.
	 */
	public static void update() {
		// On the match, series, preview, result or bracket screens, back saves the game and opens
		// the menu, returning before tick advances.
		if (pendingKey == 705
				&& (state == 0 || state == 10 || state == 4 || state == 7 || state == 8)) {
			saveSlot();
			GameCanvas2.showMenu(true);
			pendingKey = 0;
			return;
		}
		tick++;

		switch (state) {
		case 0:
			updateMatch();
			return;
		case 1:
			// Loading is spread over frames: tick 3 builds the tile map, tick 5 resets the field,
			// tick 7 loads the pitch art, and tick 10 moves on. drawScreen shows tick out of 10 as
			// progress.
			switch (tick) {
			case 3:
				// Each ground cell gets one of eight random tile variants; overlay cells start
				// empty (-1) and then get fixed marking tiles.
				for (int i = 0; i < 13; i++) {
					for (int j = 0; j < 16; j++) {
						groundTiles[i][j] = (byte) randomInt(8);
						overlayTiles[i][j] = -1;
					}
				}
				overlayTiles[1][1] = 8;
				overlayTiles[10][1] = 9;
				overlayTiles[1][13] = 10;
				overlayTiles[10][13] = 11;
				for (int j = 2; j < 6; j++) {
					// j & 1 alternates between two tile ids along the line: j = 2 gives 12 and j =
					// 3 gives 13.
					overlayTiles[1][j + 1] = (byte) (12 + (j & 1));
				}
				for (int j = 8; j < 12; j++) {
					overlayTiles[1][j + 1] = (byte) (12 + (j & 1));
				}
				for (int j = 2; j < 6; j++) {
					overlayTiles[11][j + 1] = (byte) (14 + (j & 1));
				}
				for (int j = 8; j < 12; j++) {
					overlayTiles[11][j + 1] = (byte) (14 + (j & 1));
				}
				overlayTiles[1][7] = 16;
				overlayTiles[11][7] = 17;
				for (int j = 1; j < 4; j++) {
					overlayTiles[j + 1][7] = 18;
				}
				for (int j = 7; j < 10; j++) {
					overlayTiles[j + 1][7] = 18;
				}
				overlayTiles[3][1] = 19;
				overlayTiles[9][1] = 19;
				overlayTiles[3][13] = 20;
				overlayTiles[9][13] = 20;
				overlayTiles[5][6] = 21;
				overlayTiles[4][1] = 22;
				overlayTiles[4][12] = 23;
				break;
			case 5:
				// A resumed match keeps the restored entity arrays instead of a fresh kickoff
				// layout.
				if (!resuming) {
					resetField(true);
				}
				break;
			case 7:
				// The pitch tile set is reloaded only when the pitch has changed since the last
				// load.
				if (pitchId != loadedPitch) {
					Sprite.loadAnimation("/st" + pitchId + ".ani", "/st"
							+ pitchId + ".bgs", 1, 0);
					loadedPitch = pitchId;
				}
				break;
			}
			if (tick >= 10) {
				advanceState();
			}
			break;
		case 2:
			// Select moves on; left and right cycle the player count within
			// 1..maxPlayers[gameMode].
			switch (pendingKey) {
			case 700:
			case 707:
				advanceState();
				break;
			case 703:
				// Wraps around: with two players allowed, left from 1 gives 0, which becomes 2.
				humanCount--;
				if (humanCount <= 0) {
					humanCount = maxPlayers[gameMode];
				}
				pendingKey = 0;
				return;
			case 704:
				humanCount++;
				// Right past the maximum wraps back to one.
				if (humanCount > maxPlayers[gameMode]) {
					humanCount = 1;
				}
				pendingKey = 0;
				return;
			case 705:
				// Back on this first screen abandons the mode. The stack has depth 1 here, so
				// popState empties it and returns to the menu.
				slotInProgress[gameMode] = false;
				pendingKey = 0;
				popState();
				saveSlot();
				return;
			}
			break;
		case 3:
			// Cards form a 5 by 4 grid with row = card / 5 and column = card % 5; the arrow keys
			// move the current player's cursor with wrap-around.
			switch (pendingKey) {
			case 700:
			case 707: {
				// Select is refused while another player holds the same card; drawPicker then
				// shows bottom bar 2.
				boolean duplicate = false;
				for (int j = 0; j < maxPlayers[gameMode]; j++) {
					if (j != choiceIndex && choices[j] == choices[choiceIndex]) {
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					break;
				if (choiceIndex == humanCount - 1) {
					// the remaining players get random cards nobody else holds
					for (choiceIndex = humanCount; choiceIndex < maxPlayers[gameMode]; choiceIndex++) {
						// Rerolls until the card differs from every other player's. With at most 8
						// of 20 cards in use, a free one always exists.
						do {
							duplicate = false;
							choices[choiceIndex] = randomInt(20);
							for (int j = 0; j < maxPlayers[gameMode]; j++) {
								if (j != choiceIndex
										&& choices[j] == choices[choiceIndex]) {
									duplicate = true;
									break;
								}
							}
						} while (duplicate);
					}
					advanceState();
				} else {
					// Next human. If that player has no card yet, the scan starts at 19 so the
					// first step wraps to 0 and lands on the lowest free card; with 0 and 1 taken
					// it stops at 2.
					choiceIndex++;
					if (choices[choiceIndex] < 0) {
						choices[choiceIndex] = 19;
						do {
							duplicate = false;
							choices[choiceIndex]++;
							if (choices[choiceIndex] >= 20) {
								choices[choiceIndex] = 0;
							}
							for (int j = 0; j < maxPlayers[gameMode]; j++) {
								if (j != choiceIndex
										&& choices[j] == choices[choiceIndex]) {
									duplicate = true;
									break;
								}
							}
						} while (duplicate);
					}
				}
				pendingKey = 0;
				return;
			}
			case 701:
				// Up from the top row wraps to the bottom row: card 2 becomes 17.
				if (choices[choiceIndex] / 5 == 0) {
					choices[choiceIndex] += 15;
				} else {
					choices[choiceIndex] -= 5;
				}
				pendingKey = 0;
				return;
			case 702:
				// Down from the bottom row wraps to the top row: 17 becomes 2.
				if (choices[choiceIndex] / 5 == 3) {
					choices[choiceIndex] -= 15;
				} else {
					choices[choiceIndex] += 5;
				}
				pendingKey = 0;
				return;
			case 703: {
				int row = choices[choiceIndex] / 5;
				int column = choices[choiceIndex] - row * 5;
				// Left from column 0 wraps to column 4: card 5 becomes 9.
				if (column == 0) {
					choices[choiceIndex] += 4;
				} else {
					choices[choiceIndex]--;
				}
				pendingKey = 0;
				return;
			}
			case 704: {
				int row = choices[choiceIndex] / 5;
				int column = choices[choiceIndex] - row * 5;
				// Right from column 4 wraps to column 0: card 9 becomes 5.
				if (column == 4) {
					choices[choiceIndex] -= 4;
				} else {
					choices[choiceIndex]++;
				}
				pendingKey = 0;
				return;
			}
			case 705:
				// Back clears this player's pick and steps to the previous player; from the first
				// player it returns to the player-count screen.
				choices[choiceIndex] = -1;
				if (choiceIndex == 0) {
					popState();
				} else {
					choiceIndex--;
				}
				pendingKey = 0;
				return;
			}
			break;
		case 4:
			switch (pendingKey) {
			// Select leaves the pairing preview, and back returns to the screen below it.
			case 700:
			case 707:
				advanceState();
				break;
			case 705:
				popState();
				return;
			}
			break;
		case 5:
			// A computer side takes a random formation 0 to 3 at once, without waiting for keys;
			// one side is handled per frame.
			if (sideComputer[selectedIndex]) {
				sideFormation[selectedIndex] = randomInt(4);
				if (selectedIndex == 0) {
					selectedIndex = 1;
				} else {
					advanceState();
				}
				return;
			}
			switch (pendingKey) {
			case 700:
			case 707:
				// Side 0 chooses first, then side 1; after side 1 the kickoff draw starts.
				if (selectedIndex == 0) {
					selectedIndex = 1;
				} else {
					advanceState();
				}
				pendingKey = 0;
				break;
			case 703:
				// Left and right cycle the formation through 0 to 3.
				sideFormation[selectedIndex]--;
				if (sideFormation[selectedIndex] < 0) {
					sideFormation[selectedIndex] = 3;
				}
				pendingKey = 0;
				return;
			case 704:
				sideFormation[selectedIndex]++;
				if (sideFormation[selectedIndex] > 3) {
					sideFormation[selectedIndex] = 0;
				}
				pendingKey = 0;
				return;
			case 705:
				popState();
				return;
			}
			break;
		case 6:
			// At tick 10 the ends are reset, a random side gets the kickoff, and that side's first
			// player (slot 0 or 5) becomes active; until then drawScreen shows text 70. Back is
			// ignored on this screen.
			if (tick == 10) {
				sideTeam[0] = 0;
				sideTeam[1] = 1;
				selectedIndex = randomInt(2);
				activeEntity = selectedIndex * 5;
				pendingKey = 0;
			} else if (tick > 10) {
				switch (pendingKey) {
				case 700:
				case 707:
					advanceState();
					break;
				case 705:
					return;
				}
			}
			return;
		case 7:
			switch (pendingKey) {
			case 700:
			case 707:
				advanceState();
				break;
			case 705:
				return;
			}
			return;
		// When panelBottom is under 192, up and down scroll bracketY by 5 pixels, kept between
		// panelBottom - 192 and 0; panelBottom 150 allows -42..0. Otherwise the bracket is
		// centred.
		case 8: {
			int panelBottom = GameCanvas2.entityY[1]
					+ GameCanvas2.entityHeight[1];
			bracketX = 20;
			if (panelBottom < 192) {
				switch (pendingKey) {
				case 701:
					bracketY += 5;
					if (bracketY >= 0) {
						bracketY = 0;
					}
					break;
				case 702:
					bracketY -= 5;
					if (bracketY <= panelBottom - 192) {
						bracketY = panelBottom - 192;
					}
					break;
				}
			} else {
				bracketY = (panelBottom - 192) / 2;
			}
			switch (pendingKey) {
			case 700:
			case 707:
				advanceState();
				break;
			case 705:
				return;
			}
			break;
		}
		case 9:
			// Champion screen: particles keep falling until select.
			updateParticles();
			switch (pendingKey) {
			case 700:
			case 707:
				advanceState();
				break;
			case 705:
				return;
			}
			break;
		case 10:
			// Penalty series, run by updateSubState.
			updateSubState();
			return;
		case 11:
			switch (pendingKey) {
			case 700:
			case 707:
				advanceState();
				return;
			case 705:
				return;
			}
			break;
		}

	}

	/**
	 * Starts a new game in a mode with one human player and an empty screen stack, beginning at
	 * the player-count screen.
	 */
	public static void startMode(int mode) {
		gameMode = mode;
		slotInProgress[gameMode] = true;
		humanCount = 1;
		stackDepth = 0;
		pushState(2);
	}

	/**
	 * Brings back a mode's saved game. Screens 0, 4, 7, 8 and 10 get the match snapshot, and mode
	 * 1 also gets its bracket. A match or series restarts through startMatch with resume set, so
	 * the loading screen keeps the restored entities. Screens 4, 7 and 8 are pushed anew on an
	 * empty stack.
	 */
	public static void resumeMode(int mode) {
		gameMode = mode;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		clearMessage();
		switch (state = savedState[gameMode]) {
		case 0:
		case 4:
		case 7:
		case 8:
		case 10:
			pathStep = 0;
			elapsedTicks = savedElapsed[gameMode];
			halvesPlayed = savedHalvesPlayed[gameMode];
			idleTicks = savedIdleTicks[gameMode];
			entityCount = savedEntityCount[gameMode];
			activeEntity = savedActiveEntity[gameMode];
			pitchId = savedPitchId[gameMode];
			selectedIndex = savedSide[gameMode];
			kickoffSide = savedKickoffSide[gameMode];
			aimSkill = savedAimSkill[gameMode];
			for (int i = 0; i < 19; i++) {
				power[i] = savedPower[gameMode][i];
				kind[i] = savedKind[gameMode][i];
				posX[i] = savedPosX[gameMode][i];
				posY[i] = savedPosY[gameMode][i];
				speedMag[i] = savedSpeedMag[gameMode][i];
				velX[i] = savedVelX[gameMode][i];
				velY[i] = savedVelY[gameMode][i];
				launchSpeed[i] = savedLaunchSpeed[gameMode][i];
				radius[i] = savedRadius[gameMode][i];
				angle[i] = savedAngle[gameMode][i];
				mass[i] = savedMass[gameMode][i];
				animState[i] = savedAnimState[gameMode][i];
				animFrame[i] = savedAnimFrame[gameMode][i];
			}
			for (int i = 0; i < 2; i++) {
				sideTeam[i] = savedSideTeam[gameMode][i];
				sideCard[i] = savedSideCard[gameMode][i];
				sideFormation[i] = savedSideFormation[gameMode][i];
				sideScore[i] = savedSideScore[gameMode][i];
				sideComputer[i] = savedSideComputer[gameMode][i];
				sideWins[i] = savedSideWins[gameMode][i];
			}
			subMode = savedSubMode[gameMode];
			roundCount = savedRoundCount[gameMode];
			shootoutPhase = savedShootoutPhase[gameMode];
			penaltyShootout = savedPenaltyShootout[gameMode];
			break;
		default:
			break;
		}
		// Only mode 1 has a bracket to restore.
		switch (gameMode) {
		case 1:
			for (int i = 0; i < 15; i++) {
				lineup[i] = savedLineup[i];
			}
			for (int i = 0; i < 8; i++) {
				lineupCards[i] = savedLineupCards[i];
				lineupComputer[i] = savedLineupComputer[i];
			}
			stage = savedStage;
			break;
		default:
			break;
		}
		// startMatch takes its values from the fields restored above. It reopens the match as a
		// penalty series when the saved screen was 10.
		switch (state = savedState[gameMode]) {
		case 0:
		case 10:
			elapsedTicks = savedElapsed[gameMode];
			halvesPlayed = savedHalvesPlayed[gameMode];
			idleTicks = savedIdleTicks[gameMode];
			entityCount = savedEntityCount[gameMode];
			activeEntity = savedActiveEntity[gameMode];
			pitchId = savedPitchId[gameMode];
			selectedIndex = savedSide[gameMode];
			kickoffSide = savedKickoffSide[gameMode];
			aimSkill = savedAimSkill[gameMode];
			startMatch(pitchId, selectedIndex, activeEntity, sideCard[0],
					sideCard[1], sideTeam[0], sideTeam[1], sideFormation[0],
					sideFormation[1], sideScore[0], sideScore[1], sideComputer[0],
					sideComputer[1], state == 10, entityCount, true, aimSkill);
			GameCanvas2.playMusic();
			return;
		case 4:
		case 7:
		case 8:
			stackDepth = 0;
			pushState(state);
			break;
		default:
			break;
		}
	}

	/**
	 * Makes newState current, restarts tick and runs that screen's entry actions.
	 */
	private static void enterState(int newState) {
		state = newState;
		tick = 0;
		switch (state) {
		// A new match starts the clock and halves at zero and shows the kickoff message (subMode
		// 4).
		case 0:
			GameCanvas2.playMusic();
			elapsedTicks = 0;
			halvesPlayed = 0;
			setSubMode(4);
			break;
		case 3:
			choiceIndex = 0;
			break;
		case 5:
			selectedIndex = 0;
			break;
		// Result badges depend on the mode, on which sides are computer and on the winning margin;
		// leads of 2 and of 4 goals each earn one more. In mode 1 they are checked only when
		// exactly one side is computer, from the human side's point of view.
		case 7:
			switch (gameMode) {
			case 0:
				if (sideScore[0] > sideScore[1] && sideComputer[1]) {
					GameCanvas2.awardBadge(0, 16777216);
					if (sideScore[0] - sideScore[1] >= 2) {
						GameCanvas2.awardBadge(7, 16777216);
					}
					if (sideScore[0] - sideScore[1] >= 4) {
						GameCanvas2.awardBadge(8, 16777216);
					}
					GameCanvas2.awardBadge(12, 1);
				}
				if (!sideComputer[0] && !sideComputer[1]) {
					GameCanvas2.awardBadge(1, 16777216);
				}
				if (sideComputer[1]) {
					GameCanvas2.awardBadge(13, sideCard[0]);
				}
				break;
			case 1:
				if (!sideComputer[0] && sideComputer[1]) {
					if (sideScore[0] - sideScore[1] >= 2) {
						GameCanvas2.awardBadge(7, 16777216);
					}
					if (sideScore[0] - sideScore[1] >= 4) {
						GameCanvas2.awardBadge(8, 16777216);
					}
					if (sideScore[0] > sideScore[1]) {
						GameCanvas2.awardBadge(12, 1);
						if (sideCard[0] == 11 && sideCard[1] == 10
								&& lineupComputer[1]) {
							GameCanvas2.awardBadge(14, 16777216);
						}
					}
					GameCanvas2.awardBadge(13, sideCard[0]);
				} else if (sideComputer[0] && !sideComputer[1]) {
					if (sideScore[1] - sideScore[0] >= 2) {
						GameCanvas2.awardBadge(7, 16777216);
					}
					if (sideScore[1] - sideScore[0] >= 4) {
						GameCanvas2.awardBadge(8, 16777216);
					}
					if (sideScore[1] > sideScore[0]) {
						GameCanvas2.awardBadge(12, 1);
						if (sideCard[1] == 11 && sideCard[0] == 10
								&& lineupComputer[1]) {
							GameCanvas2.awardBadge(14, 16777216);
						}
					}
					GameCanvas2.awardBadge(13, sideCard[1]);
				}
				break;
			case 2:
				if (sideScore[0] > sideScore[1] && sideComputer[1]) {
					GameCanvas2.awardBadge(2, 16777216);
				}
				break;
			}
			break;
		// bracketY first takes the offset of the current match marker (stage 0 gives -24 + 96 =
		// 72). It is then clamped or centred by the same rule as in update.
		case 8: {
			int panelBottom = GameCanvas2.entityY[1]
					+ GameCanvas2.entityHeight[1];
			if (stage < 4) {
				bracketX = -28;
				bracketY = -(24 + (stage << 1) * 24);
			} else if (stage < 6) {
				bracketX = -84;
				bracketY = -(48 + (stage - 4 << 2) * 24);
			} else {
				bracketX = -140;
				bracketY = -96;
			}
			bracketX += 84;
			bracketY += 96;
			bracketX = 20;
			if (panelBottom < 192) {
				if (bracketY <= panelBottom - 192) {
					bracketY = panelBottom - 192;
				}
				if (bracketY >= 0) {
					bracketY = 0;
				}
			} else {
				bracketY = (panelBottom - 192) / 2;
			}
			// Player 0 sitting in slot 8 or later (past the first round), or in slot 12 or later
			// (the final), earns badges; this is checked only when player 1 is computer.
			if (lineupComputer[1]) {
				for (int j = 8; j < 15; j++) {
					if (lineup[j] == 0) {
						if (j >= 8) {
							GameCanvas2.awardBadge(3, 16777216);
						}
						if (j >= 12) {
							GameCanvas2.awardBadge(4, 16777216);
						}
					}
				}
			}
			break;
		}
		case 9:
			// Champion badges: player 0 as champion when player 1 is computer, and player 7 being
			// human.
			if (lineupComputer[1] && lineup[14] == 0) {
				GameCanvas2.awardBadge(5, 16777216);
			}
			if (!lineupComputer[7]) {
				GameCanvas2.awardBadge(9, 16777216);
			}
			// Clears the 30 particles, then drops 30 new ones above the screen: x 0..202, y
			// -208..-6 pixels, sideways speed -5..4 and downward speed 5..24 pixels per frame.
			for (int j = 0; j < 30; j++) {
				particleKind[j] = -1;
			}
			particleCount = 0;
			for (int j = 0; j < 30; j++) {
				spawnParticle(47 + randomInt(8), randomInt(40) * 208 / 40,
						randomInt(40) * 208 / 40 - 208, randomInt(10) - 5,
						5 + randomInt(20));
			}
			break;
		case 10:
			GameCanvas2.playMusic();
			// Each series kick starts from phase 0.
			setShootoutPhase(0);
			break;
		}
		// Clears the key so the one that led here does not also act on the new screen.
		pendingKey = 0;
	}

	/**
	 * Moves on from the current screen, usually by pushing the next one.
	 */
	private static void advanceState() {
		switch (state) {
		case 0:
			break;
		case 1:
			// A new match enters screen 0, or screen 10 for a series, after resetting the stack so
			// the menus below are dropped.
			if (!resuming) {
				stackDepth = 0;
				pushState(penaltyShootout ? 10 : 0);
			} else {
				// A resumed match returns to its saved screen without enterState, so the restored
				// clock, subMode and series phase are not reset.
				stackDepth = 0;
				state = savedState[gameMode];
				fieldStack[stackDepth] = state;
				stackDepth++;
			}
			break;
		case 2:
			// Player 0's cursor starts on card 0 and the rest are unset; players at or above
			// humanCount become computer players.
			for (int j = 0; j < maxPlayers[gameMode]; j++) {
				choices[j] = j == 0 ? 0 : -1;
				choiceComputer[j] = j >= humanCount;
			}
			pushState(3);
			break;
		case 3:
			switch (gameMode) {
			// Single match: players 0 and 1 face off.
			case 0:
				sideCard[0] = choices[0];
				sideCard[1] = choices[1];
				beginFaceOff(0, 1);
				break;
			case 1:
				// Bracket: random slots are drawn until an empty one comes up, giving each of the
				// 8 players a free first-round slot 0 to 7. The later slots start empty, and the
				// bracket screen opens.
				for (int j = 0; j < 8; j++) {
					lineupCards[j] = choices[j];
					lineupComputer[j] = choiceComputer[j];
				}
				for (int j = 0; j < 15; j++) {
					lineup[j] = -1;
				}
				for (int j = 0; j < 8; j++) {
					boolean placed = false;
					do {
						int slot = randomInt(8);
						if (lineup[slot] == -1) {
							lineup[slot] = j;
							placed = true;
						}
					} while (!placed);
				}
				stage = 0;
				pushState(8);
				break;
			case 2:
				// Series: straight to penalties on a random pitch, with both sides' wins starting
				// at 0.
				startSeries(0, 0, 0, randomInt(3), choices[0], choices[1],
						choiceComputer[0], choiceComputer[1]);
				break;
			}
			break;
		case 4:
			saveSlot();
			if (sideComputer[0] && sideComputer[1]) {
				// two computer players: make up a result instead of playing
				stackDepth = 0;
				// Both sides start from the same 0..2, then a random side gets 1..3 more, so there
				// is always a winner; base 1, side 0 and bonus 2 give 3:1.
				int slot = randomInt(2);
				int rand = randomInt(3);
				sideScore[0] = rand;
				sideScore[1] = rand;
				rand = 1 + randomInt(3);
				sideScore[slot] += rand;
				pushState(7);
			} else {
				pushState(5);
			}
			break;
		case 5:
			pushState(6);
			break;
		case 6:
			// Starts the match on a random pitch, with 19 entities when obstacles are on.
			kickoffSide = selectedIndex;
			startMatch(randomInt(3), selectedIndex, activeEntity, sideCard[0],
					sideCard[1], sideTeam[0], sideTeam[1], sideFormation[0],
					sideFormation[1], 0, 0, sideComputer[0], sideComputer[1], false,
					obstaclesEnabled ? 19 : 15, false, aiLevel);
			break;
		case 7:
			// After a result, modes 0 and 2 end the game. Setting stackDepth to 0 makes popState
			// take its empty-stack branch.
			switch (gameMode) {
			case 0:
				stackDepth = 0;
				popState();
				break;
			case 1: {
				stackDepth = 0;
				// The winner moves up a round, and a draw counts for side 1. If side 1 wins at
				// stage 5, slot 11 is copied into slot 13.
				int winner = sideScore[0] > sideScore[1] ? 0 : 1;
				if (stage < 4) {
					lineup[8 + stage] = lineup[2 * stage + winner];
				} else if (stage < 6) {
					lineup[12 + stage - 4] = lineup[2 * stage + winner];
				} else {
					lineup[14] = lineup[2 * stage + winner];
				}
				stage++;
				// After the final (stage 6) the champion screen follows.
				if (stage >= 7) {
					pushState(9);
					return;
				}
				// If no human remains in the slots still in play, screen 11 is shown instead of
				// the bracket.
				boolean onlyCpuLeft = true;
				for (int k = 2 * stage; k < 15; k++) {
					if (lineup[k] >= 0 && !choiceComputer[lineup[k]]) {
						onlyCpuLeft = false;
					}
				}
				if (onlyCpuLeft) {
					pushState(11);
				} else {
					pushState(8);
				}
				break;
			}
			case 2:
				stackDepth = 0;
				popState();
				break;
			}
			break;
		case 8:
			// Copies this stage's two players into choices and starts their face-off.
			choices[lineup[2 * stage]] = lineupCards[lineup[2 * stage]];
			choices[lineup[2 * stage + 1]] = lineupCards[lineup[2 * stage + 1]];
			choiceComputer[lineup[2 * stage]] = lineupComputer[lineup[2 * stage]];
			choiceComputer[lineup[2 * stage + 1]] = lineupComputer[lineup[2 * stage + 1]];
			beginFaceOff(lineup[2 * stage], lineup[2 * stage + 1]);
			break;
		case 9:
			stackDepth = 0;
			popState();
			break;
		case 11:
			stackDepth = 0;
			popState();
			break;
		}

	}

	/**
	 * Draws the current screen. Layouts assume a 208-pixel-wide canvas centred at 104, and take
	 * panel position and size from GameCanvas2's entry 1.
	 */
	public static void drawScreen(Graphics graphics) {
		switch (state) {
		case 0:
			drawPitch(graphics);
			break;
		case 1:
			GameCanvas2.drawBackground(0, 0, false, graphics);
			GameCanvas2.drawProgress(tick, 10, 11, 156, 187, 10, graphics);
			break;
		case 2: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			short panelShift = GameCanvas2.entityPadding[1];
			byte pad = GameCanvas2.fontHeight[GameCanvas2.textColors[0]];
			GameCanvas2.drawBlock(60, 0, 0, 0, 0, 208, 104 - panelShift,
					graphics, 33);
			GameCanvas2.drawText(-1, "" + humanCount, -1,
					GameCanvas2.textColors[0], 0, 104, 0, 104, 208, 208, graphics,
					17);
			int mid = 104 + pad / 2;
			// Arrow frames 14 and 15 sit two text lines to the left and right of the count.
			Sprite.drawFrame(2, 14, 0, 104 - pad * 2, mid, 0, graphics);
			Sprite.drawFrame(2, 15, 0, 104 + pad * 2, mid, 0, graphics);
			int top = panelShift + 104 + pad;
			// Text 61 is for a single player, 62 for more.
			GameCanvas2.drawBlock(humanCount == 1 ? 61 : 62, 0, top, 0, top,
					208, 208, graphics, 17);
			GameCanvas2.drawBottomBar(0, graphics);
			break;
		}
		case 3:
			drawPicker(graphics);
			break;
		case 4: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			byte pad = GameCanvas2.fontHeight[GameCanvas2.textColors[0]];
			short panelX = GameCanvas2.entityX[1];
			short panelY = GameCanvas2.entityY[1];
			short panelSize = GameCanvas2.entityWidth[1];
			int top = panelY + (GameCanvas2.entityHeight[1] - (16 + pad * 3)) / 2;
			top += 8;
			// Both cards appear side by side, centred at one and at three quarters of the panel
			// width, each over its side's player sprite.
			Sprite.drawFrame(3, 0, 0, panelX + panelSize / 4, top, 0, graphics);
			Sprite.drawFrame(2, 16 + sideCard[0], 0, panelX + panelSize / 4, top,
					0, graphics);
			Sprite.drawFrame(4, 0, 0, panelX + 3 * panelSize / 4, top, 0,
					graphics);
			Sprite.drawFrame(2, 16 + sideCard[1], 0, panelX + 3 * panelSize / 4,
					top, 0, graphics);
			top += 8 + pad * 2;
			GameCanvas2.drawBlock(40 + sideCard[0], 0, top, panelX, top,
					panelSize / 2, 208, graphics, 17);
			GameCanvas2.drawBlock(40 + sideCard[1], 0, top, panelX + panelSize
					/ 2, top, panelSize / 2, 208, graphics, 17);
			GameCanvas2.drawBottomBar(3, graphics);
			GameCanvas2.drawBottomBar(8, graphics);
			break;
		}
		case 5:
			drawFormationSelect(graphics);
			break;
		case 6: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			short panelX = GameCanvas2.entityX[1];
			short panelY = GameCanvas2.entityY[1];
			short panelSize = GameCanvas2.entityWidth[1];
			short panelExt = GameCanvas2.entityHeight[1];
			// Until tick 10 the draw screen shows text 70; afterwards it shows the side chosen for
			// kickoff with its card.
			if (tick > 10) {
				int top = panelY + panelExt / 2;
				top -= 24;
				Sprite.drawFrame(selectedIndex == 0 ? 3 : 4, 0, 0, panelX
						+ panelSize / 2, top, 0, graphics);
				Sprite.drawFrame(2, 16 + sideCard[selectedIndex], 0,
						panelX + panelSize / 2, top, 0, graphics);
				top = panelY + panelExt / 2;
				GameCanvas2.drawBlock(71, 0, top, panelX, panelY, panelSize,
						208, graphics, 17);
				top += GameCanvas2.measureEntry(71);
				GameCanvas2.drawBlock(40 + sideCard[selectedIndex], 0, top, panelX,
						panelY, panelSize, 208, graphics, 17);
				GameCanvas2.drawBottomBar(3, graphics);
			} else {
				GameCanvas2.drawBlock(70, 0, 0, panelX, panelY, panelSize,
						panelExt, graphics, 3);
			}
			return;
		}
		case 7: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			short panelShift = GameCanvas2.entityPadding[1];
			byte pad = GameCanvas2.fontHeight[GameCanvas2.textColors[0]];
			short panelX = GameCanvas2.entityX[1];
			short panelY = GameCanvas2.entityY[1];
			short panelSize = GameCanvas2.entityWidth[1];
			short panelExt = GameCanvas2.entityHeight[1];
			int top = panelY + (panelExt - (16 + pad * 4 + panelShift)) / 2;
			top += 8;
			Sprite.drawFrame(3, 0, 0, panelX + panelSize / 4, top, 0, graphics);
			Sprite.drawFrame(2, 16 + sideCard[0], 0, panelX + panelSize / 4, top,
					0, graphics);
			Sprite.drawFrame(4, 0, 0, panelX + 3 * panelSize / 4, top, 0,
					graphics);
			Sprite.drawFrame(2, 16 + sideCard[1], 0, panelX + 3 * panelSize / 4,
					top, 0, graphics);
			top += 8 + pad * 2;
			GameCanvas2.drawBlock(40 + sideCard[0], 0, top, panelX, top,
					panelSize / 2, 208, graphics, 17);
			GameCanvas2.drawBlock(40 + sideCard[1], 0, top, panelX + panelSize
					/ 2, top, panelSize / 2, 208, graphics, 17);
			top += pad + panelShift;
			GameCanvas2.drawText(-1, "" + sideScore[0], -1,
					GameCanvas2.textColors[0], 0, top, panelX, top, panelSize / 2,
					208, graphics, 17);
			GameCanvas2.drawText(-1, "" + sideScore[1], -1,
					GameCanvas2.textColors[0], 0, top, panelX + panelSize / 2, top,
					panelSize / 2, 208, graphics, 17);
			GameCanvas2.drawBottomBar(3, graphics);
			GameCanvas2.drawBottomBar(8, graphics);
			break;
		}
		case 8:
			drawBracket(graphics);
			break;
		case 9: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			Sprite.drawFrame(2, 46, 0, 0, 208, 2, graphics);
			short panelY = GameCanvas2.entityY[1];
			int top = panelY + GameCanvas2.entityHeight[1] / 2;
			top -= 40;
			Sprite.drawFrame(3, 0, 0, 52, top, 2, graphics);
			// The champion's card and name appear only once slot 14 holds a player.
			if (lineup[14] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[14]], 0, 52,
						top, 2, graphics);
				top += 56;
				GameCanvas2.drawBlock(72, 0, top, 0, panelY, 104, 208,
						graphics, 17);
				top += GameCanvas2.measureEntry(72);
				GameCanvas2.drawBlock(40 + lineupCards[lineup[14]], 0, top,
						0, panelY, 104, 208, graphics, 17);
			}
			drawParticles(graphics);
			GameCanvas2.drawBottomBar(3, graphics);
			return;
		}
		case 10:
			drawPitch(graphics);
			return;
		case 11: {
			GameCanvas2.drawBackground(0, 0, false, graphics);
			Sprite.drawFrame(2, 46, 0, 0, 208, 2, graphics);
			short panelX = GameCanvas2.entityX[1];
			short panelY = GameCanvas2.entityY[1];
			GameCanvas2.drawBlock(73, 0, panelY, panelX, panelY,
					GameCanvas2.entityWidth[1], 208, graphics, 17);
			GameCanvas2.drawBottomBar(3, graphics);
			break;
		}
		}

	}

	/**
	 * Card picker: a heading with the player number, the current card drawn large with arrows
	 * round it, then the 5 by 4 grid of cards. Cards held by other players are hidden, and the
	 * current one is framed in white.
	 */
	private static void drawPicker(Graphics graphics) {
		GameCanvas2.drawBackground(0, 0, false, graphics);
		byte pad = GameCanvas2.fontHeight[GameCanvas2.textColors[0]];
		short panelX = GameCanvas2.entityX[1];
		short panelY = GameCanvas2.entityY[1];
		short panelSize = GameCanvas2.entityWidth[1];
		short panelExt = GameCanvas2.entityHeight[1];
		// Height of the large card cell, also used as its width; the text block fills the panel to
		// the left of it.
		int cellH = 16 + pad * 4;
		int top = panelY + (panelExt - (101 + pad * 6)) / 2;
		GameCanvas2.drawText(63, " " + (choiceIndex + 1), -1,
				GameCanvas2.textColors[0], 0, top, 0, top, 208, 208, graphics,
				17);
		top += pad;
		GameCanvas2.drawBlock(40 + choices[choiceIndex], 0, 0, panelX, top,
				panelSize - cellH, cellH, graphics, 3);
		Sprite.drawFrame(3, 0, 0, panelX + panelSize - cellH / 2, top + cellH / 2,
				0, graphics);
		Sprite.drawFrame(2, 16 + choices[choiceIndex], 0, panelX + panelSize - cellH
				/ 2, top + cellH / 2, 0, graphics);
		Sprite.drawFrame(2, 14, 0, panelX + panelSize - cellH + pad / 2, top
				+ cellH / 2, 0, graphics);
		Sprite.drawFrame(2, 15, 0, panelX + panelSize - pad / 2,
				top + cellH / 2, 0, graphics);
		Sprite.drawFrame(2, 12, 0, panelX + panelSize - cellH / 2, top + pad / 2,
				0, graphics);
		Sprite.drawFrame(2, 13, 0, panelX + panelSize - cellH / 2, top + cellH
				- pad / 2, 0, graphics);
		top += cellH + pad;
		top += 12;
		int k = 0;
		for (int i = 0; i < 4; i++) {
			// Grid columns are 25 pixels apart; for a 208-pixel panel at x 0 they sit at 54, 79,
			// 104, 129 and 154.
			int left = panelX + (panelSize - 130) / 2;
			left += 15;
			for (int j = 0; j < 5; j++) {
				boolean taken = false;
				for (int l = 0; l < maxPlayers[gameMode]; l++) {
					if (l != choiceIndex && choices[l] == k) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					Sprite.drawFrame(2, k + 16, 0, left + j * 25, top + i * 20,
							0, graphics);
				}
				if (k == choices[choiceIndex]) {
					graphics.setColor(16777215);
					graphics.drawRect(left + j * 25 - 10 - 1,
							top + i * 20 - 7 - 1, 21, 16);
				}
				k++;
			}
		}
		// Select is refused for a card held by another player, and the bottom bar shows this.
		boolean taken = false;
		for (int i = 0; i < maxPlayers[gameMode]; i++) {
			if (i != choiceIndex && choices[i] == choices[choiceIndex]) {
				taken = true;
				break;
			}
		}
		GameCanvas2.drawBottomBar(taken ? 2 : 0, graphics);
	}

	/**
	 * Formation screen for the side in selectedIndex: the formation's text with left and right
	 * arrows, then a dot preview of the layout using that side's dot frame.
	 */
	private static void drawFormationSelect(Graphics graphics) {
		GameCanvas2.drawBackground(0, 0, false, graphics);
		int sel = sideFormation[selectedIndex];
		short panelShift = GameCanvas2.entityPadding[1];
		byte pad = GameCanvas2.fontHeight[GameCanvas2.textColors[0]];
		short panelX = GameCanvas2.entityX[1];
		short panelY = GameCanvas2.entityY[1];
		short panelSize = GameCanvas2.entityWidth[1];
		short panelExt = GameCanvas2.entityHeight[1];
		int cardH = GameCanvas2.measureEntry(64);
		int formationH = GameCanvas2.measureEntry(sel + 65);
		int top = panelY + (panelExt - (cardH + 36 + formationH + panelShift * 2 + pad * 2)) / 2;
		GameCanvas2.drawBlock(64, 0, top, panelX, top, panelSize, 208, graphics, 17);
		top += cardH + panelShift + pad;
		GameCanvas2.drawBlock(sel + 65, 0, top, panelX, top, panelSize,
				208, graphics, 17);
		Sprite.drawFrame(2, 14, 0, panelX, top + formationH / 2, 0, graphics);
		Sprite.drawFrame(2, 15, 0, panelX + panelSize, top + formationH / 2, 0,
				graphics);
		top += formationH + panelShift + pad;
		Sprite.drawFrame(2, 42, 0, 77, top, 0, graphics);
		int dotFrame = selectedIndex == 0 ? 37 : 39;
		// Uses the same split as initTeam, over 54 pixels. Formation 1 puts back-row dots at 13,
		// 27 and 40 and front-row dots at 18 and 36, to the right of x 77.
		int back = 3 - sel;
		// preview of the formation: front row and back row
		for (int k = 0; k < 5; k++) {
			int size;
			int rowOffset;
			if (k <= back) {
				size = (k + 1) * 54 / (back + 2);
				rowOffset = 12;
			} else {
				size = (k - back) * 54 / (5 - back);
				rowOffset = 24;
			}
			Sprite.drawFrame(2, dotFrame, 0, size + 77, top + rowOffset, 0, graphics);
		}
		GameCanvas2.drawBottomBar(0, graphics);
	}

	/**
	 * Seats two players as sides 0 and 1 with their cards and computer flags, resets both
	 * formations to 0 and opens the pairing preview.
	 */
	private static void beginFaceOff(int first, int second) {
		pairA = first;
		pairB = second;
		selectedIndex = 0;
		sideFormation[0] = 0;
		sideFormation[1] = 0;
		sideCard[0] = choices[pairA];
		sideCard[1] = choices[pairB];
		sideComputer[0] = choiceComputer[pairA];
		sideComputer[1] = choiceComputer[pairB];
		pushState(4);
	}

	/**
	 * Stores a match setup and opens the loading screen, which builds the field and then enters
	 * the match or series. resume keeps the current entity arrays instead of laying out a fresh
	 * kickoff; count is 15 or 19 entity slots.
	 */
	private static void startMatch(int pitch, int side, int active, int card0,
			int card1, int team0, int team1, int formation0, int formation1, int score0,
			int score1, boolean computer0, boolean computer1, boolean penalty,
			int count, boolean resume, int skill) {
		resuming = resume;
		cameraX = 0;
		cameraY = 0;
		cameraStepX = 0;
		cameraStepY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		aimSkill = skill;
		pitchId = pitch;
		entityCount = count;
		sideTeam[0] = team0;
		sideTeam[1] = team1;
		sideFormation[0] = formation0;
		sideFormation[1] = formation1;
		sideCard[0] = card0;
		sideCard[1] = card1;
		sideComputer[0] = computer0;
		sideComputer[1] = computer1;
		sideScore[0] = score0;
		sideScore[1] = score1;
		selectedIndex = side;
		activeEntity = active;
		penaltyShootout = penalty;
		pushState(1);
	}

	/**
	 * Changes the turn phase and runs its entry work, then updates the ticker and saves the
	 * snapshot. Phases that wait for a key also call saveRecordState.
	 */
	private static void setSubMode(int mode) {
		int previous = subMode;
		subMode = mode;
		pendingKey = 0;
		int waitForInput = 0;
		switch (subMode) {
		case 0:
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			// Coming back from aiming keeps the same player and timer; any other way in starts a
			// new turn.
			if (previous != 1) {
				idleTicks = 0;
				// select the team-mate nearest to the ball
				int first = selectedIndex * 5;
				int end = (selectedIndex + 1) * 5;
				activeEntity = first;
				// 800 pixels, more than any distance on the field, so the first team-mate checked
				// replaces it.
				int nearest = 819200;
				int ballX = posX[14];
				int ballY = posY[14];
				for (int j = first; j < end; j++) {
					int dist;
					if ((dist = approxMagnitude(posX[j] - ballX, posY[j] - ballY)) < nearest) {
						activeEntity = j;
						nearest = dist;
					}
				}
				focusIndex = activeEntity;
				// A computer side starts its shot search from the first trial.
				if (sideComputer[selectedIndex]) {
					pathStep = 0;
				}
				waitForInput = 1;
			}
			break;
		case 1: {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			int first = selectedIndex * 5;
			int end = (selectedIndex + 1) * 5;
			// The whole side turns to face the end it attacks: 180 degrees for team 0, 0 for team
			// 1.
			for (int l = first; l < end; l++) {
				angle[l] = sideTeam[selectedIndex] == 0 ? 180 : 0;
			}
			// A computer side gets its planned aim and power at once.
			if (sideComputer[selectedIndex]) {
				angle[activeEntity] = initialAngle;
				power[activeEntity] = initialSpeed;
			}
			break;
		}
		case 3:
			waitForInput = 1;
			GameCanvas2.playMusic();
			break;
		case 4:
			waitForInput = 1;
			break;
		case 5:
			waitForInput = 1;
			GameCanvas2.playMusic();
			break;
		}
		updateHint();
		saveSlot();
		if (waitForInput != 0) {
			GameCanvas2.saveRecordState();
		}
	}

	/**
	 * Moves the turn on from the current phase. It is called on key presses, when the computer
	 * decides, and when the physics or a message is done.
	 */
	private static void nextTurn() {
		switch (subMode) {
		case 0:
			// If the chosen player's animation state is not 0 when this runs, the state is cleared
			// and the turn goes to the other side instead of to aiming.
			if (animState[activeEntity] == 0) {
				if (sideComputer[selectedIndex]) {
					setSubMode(1);
					return;
				}
				switch (pendingKey) {
				case 700:
				case 707:
					setSubMode(1);
					break;
				}
				return;
			}
			animState[activeEntity] = 0;
			idleTicks = 0;
			selectedIndex++;
			if (selectedIndex >= 2) {
				selectedIndex = 0;
			}
			setSubMode(0);
			break;
		case 1:
			// Select (700) confirms the shot, whose velocity the caller has already set; 707 goes
			// back to choosing a player.
			if (sideComputer[selectedIndex]) {
				setSubMode(2);
				return;
			}
			switch (pendingKey) {
			case 700:
				setSubMode(2);
				break;
			case 707:
				setSubMode(0);
				return;
			}
			break;
		case 2:
			// the ball gets a mass of 100 once it is in a goal
			if (mass[14] == 100) {
				setSubMode(3);
				return;
			}
			// No goal, so the other side takes its turn.
			selectedIndex++;
			if (selectedIndex >= 2) {
				selectedIndex = 0;
			}
			setSubMode(0);
			break;
		case 3:
			// After a goal the field is laid out again without new obstacles. bounceOffWalls has
			// already set selectedIndex to the side that conceded, so that side starts.
			resetField(false);
			setSubMode(0);
			break;
		case 4:
			GameCanvas2.playMusic();
			setSubMode(0);
			break;
		case 5:
			GameCanvas2.playMusic();
			setSubMode(0);
			break;
		}

	}

	/**
	 * Lays out a kickoff: slots 0 to 14 are cleared, initTeam places both teams, and the four
	 * fixed posts and the ball at the centre are set. With withObstacles and obstaclesEnabled four
	 * obstacles are rolled; otherwise slots 15 to 18 keep their values. The camera is placed at
	 * once rather than eased.
	 */
	private static void resetField(boolean withObstacles) {
		resetCount = 0;
		for (int i = 0; i < 15; i++) {
			posX[i] = 0;
			posY[i] = 0;
			velX[i] = 0;
			velY[i] = 0;
			speedMag[i] = 0;
			power[i] = 400;
			launchSpeed[i] = 0;
			radius[i] = 16384;
			angle[i] = 0;
			mass[i] = 20;
			animState[i] = 0;
			animFrame[i] = 0;
		}
		// initTeam also restores kind and mass for players that a penalty series parked out of
		// play.
		initTeam(0, sideTeam[0], sideFormation[0]);
		initTeam(1, sideTeam[1], sideFormation[1]);
		// goal posts
		posX[10] = -52224;
		posY[10] = 218112;
		radius[10] = 6144;
		// Posts are 6 pixels in radius and fixed (mass 100). At x ±51 and y ±213 pixels they mark
		// goals 102 pixels wide between post centres at each end.
		mass[10] = 100;
		kind[10] = 3;
		posX[11] = 52224;
		posY[11] = 218112;
		radius[11] = 6144;
		mass[11] = 100;
		kind[11] = 3;
		posX[12] = -52224;
		posY[12] = -218112;
		radius[12] = 6144;
		mass[12] = 100;
		kind[12] = 3;
		posX[13] = 52224;
		posY[13] = -218112;
		radius[13] = 6144;
		mass[13] = 100;
		kind[13] = 3;
		// ball
		posX[14] = 0;
		posY[14] = 0;
		radius[14] = 16384;
		// The ball has mass 10 against 20 for players, so in collideEntities a player changes the
		// ball's speed twice as much as the ball changes the player's.
		mass[14] = 10;
		kind[14] = 2;
		if (obstaclesEnabled && withObstacles) {
			// Four obstacles in rows at about -112, -37, 37 and 112 pixels, each at a random x of
			// about -140 to 137 pixels, with their sprites rotated from a random start.
			int spacing = 38229;
			int firstKind = randomInt(4);
			for (int j = 0; j < 4; j++) {
				posX[j + 15] = (randomInt(80) - 40) * 360448 / 100;
				posY[j + 15] = (j * 2 - 3) * spacing;
				radius[j + 15] = 8192;
				mass[j + 15] = 100;
				kind[j + 15] = 4 + (firstKind + j) % 4;
			}
		}
		// -104 and +82.5 pixels put the centre spot in the middle of the 208 by 165 play view.
		cameraTargetX = -106496;
		cameraTargetY = 84480;
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		cameraPixelX = cameraX >> 10;
		cameraPixelY = cameraY >> 10;
	}

	/**
	 * Places one side's five players for a formation. 4 - formation players go in the back row,
	 * 149 pixels from the centre line and spread evenly across the 352-pixel width; the rest go in
	 * the front row at 75 pixels. Team 0 sits at positive Y, and any other team is mirrored.
	 */
	private static void initTeam(int side, int team, int formation) {
		int first = side * 5;
		int end = (side + 1) * 5;
		for (int k = first; k < end; k++) {
			kind[k] = side;
			velX[k] = 0;
			velY[k] = 0;
			speedMag[k] = 0;
			launchSpeed[k] = 0;
			radius[k] = 16384;
			angle[k] = team == 0 ? 180 : 0;
			mass[k] = 20;
		}

		int spacing = 76458;
		// Formation 0 puts back-row players at about -106, -35, 35 and 106 pixels and one front
		// player at 0.
		int back = 3 - formation;
		for (int n = 0; n < 5; n++) {
			int index = first + n;
			if (n <= back) {
				posX[index] = -180224 + (n + 1) * 360448
						/ (back + 2);
				posY[index] = spacing * 2;
			} else {
				posX[index] = -180224 + (n - back)
						* 360448 / (5 - back);
				posY[index] = spacing * 1;
			}
		}

		if (team != 0) {
			for (int j = first; j < end; j++) {
				posY[j] = -posY[j];
			}
		}
	}

	/**
	 * Ends a half. After the first, the ends swap, the side that did not kick off starts, and the
	 * half-time message shows. After the second, a draw in bracket mode goes to penalties carrying
	 * the goals as starting wins (2:2, then penalties won 3:2, ends 5:4); otherwise the result
	 * screen opens.
	 */
	private static void finishHalf() {
		halvesPlayed++;
		if (halvesPlayed == 1) {
			// half time: swap ends
			int team = sideTeam[0];
			sideTeam[0] = sideTeam[1];
			sideTeam[1] = team;
			selectedIndex = kickoffSide == 0
					? 1
					: 0;
			resetField(false);
			setSubMode(5);
			saveSlot();
			return;
		}
		if (sideScore[0] == sideScore[1] && gameMode == 1) {
			startSeries(0, sideScore[0], sideScore[1],
					pitchId, sideCard[0], sideCard[1],
					sideComputer[0], sideComputer[1]);
			return;
		}
		stackDepth = 0;
		pushState(7);
		saveSlot();
		GameCanvas2.playMusic();
	}

	/**
	 * Undoes a dry-run shot by copying back position, velocity, speed and mass for all 19 slots.
	 */
	private static void restoreEntities() {
		for (int i = 0; i < 19; i++) {
			posX[i] = backupPosX[i];
			posY[i] = backupPosY[i];
			velX[i] = backupVelX[i];
			velY[i] = backupVelY[i];
			speedMag[i] = backupSpeedMag[i];
			mass[i] = backupMass[i];
		}

	}

	/**
	 * Holding up adds 10, 11, 12 and so on, up to 30 per frame, capped at 600; from 400 it goes
	 * 410, 421, 433.
	 */
	private static void raisePower(int i) {
		power[i] += accelRate;
		accelRate++;
		if (accelRate > 30) {
			accelRate = 30;
		}
		if (power[i] >= 600) {
			power[i] = 600;
		}
	}

	/**
	 * Mirror of raisePower, with a floor of 100.
	 */
	private static void lowerPower(int i) {
		power[i] -= accelRate;
		accelRate++;
		if (accelRate > 30) {
			accelRate = 30;
		}
		if (power[i] <= 100) {
			power[i] = 100;
		}
	}

	/**
	 * Turning speeds up while held, and angles wrap into 0..359: 3 minus 5 gives 358.
	 */
	private static void turnLeft(int i) {
		angle[i] -= turnRate;
		turnRate++;
		if (turnRate > 45) {
			turnRate = 45;
		}
		if (angle[i] < 0) {
			angle[i] += 360;
		}
	}

	private static void turnRight(int i) {
		angle[i] += turnRate;
		turnRate++;
		if (turnRate > 45) {
			turnRate = 45;
		}
		if (angle[i] >= 360) {
			angle[i] -= 360;
		}
	}

	/**
	 * Sets the shot velocity. Speed is power * 1024 / mass less one friction step, split by the
	 * angle with X = sin and Y = cos. A player of mass 20 at power 400 on pitch 0 gets 409600 / 20
	 * - 588 = 19892, about 19 pixels per step.
	 */
	private static void launchEntity(int i) {
		int drag = friction[pitchId];
		launchSpeed[i] = (power[i] << 10) / mass[i] - (drag * 10045 >> 10);
		velX[i] = sine(angle[i]) * launchSpeed[i] >> 10;
		velY[i] = -(sine(angle[i] - 90) * launchSpeed[i]) >> 10;
		maybeStartKick(i);
	}

	// a strong shot with nobody close by may start a kick animation
	private static void maybeStartKick(int i) {
		// No kick animation during a penalty series.
		if (state == 10) {
			return;
		}
		int p = power[i];
		if (p > 400) {
			// Chance in percent: 30 at power 420, 50 at 500, 75 at 600. The animation starts when
			// randomInt(100) is at most this value.
			int chance = (p * 50 + 15000 - 30000) / 200;
			if (randomInt(100) > chance) {
				return;
			}
			boolean clear = true;
			int x = posX[i];
			int y = posY[i];
			// Any player or the ball within a 48-pixel square around the shooter stops the
			// animation.
			int reach = 49152;
			for (int j = 0; j < entityCount; j++) {
				if (j != i && (kind[j] == 0 || kind[j] == 1 || kind[j] == 2)) {
					int dx = posX[j] - x;
					int distX = dx > 0 ? dx : -dx;
					int dy = posY[j] - y;
					int distY = dy > 0 ? dy : -dy;
					if (distX < reach && distY < reach) {
						clear = false;
						break;
					}
				}
			}
			if (!clear) {
				return;
			}
			// The animation, 2 to 5, is chosen by the signs of the velocity.
			if (animState[i] == 0) {
				if (velY[i] >= 0) {
					animState[activeEntity] = velX[i] >= 0 ? 4 : 5;
				} else {
					animState[activeEntity] = velX[i] >= 0 ? 2 : 3;
				}
				animFrame[activeEntity] = 0;
			}
		}
	}

	/**
	 * One frame of a match, handled by turn phase; the camera and ticker then move every frame.
	 */
	private static void updateMatch() {
		int current = activeEntity;
		switch (subMode) {
		case 0: {
			elapsedTicks++;
			idleTicks++;
			// The first half ends at 3637 frames, the second at 7274.
			if (elapsedTicks >= (halvesPlayed + 1) * halfDuration) {
				finishHalf();
				break;
			}
			// The turn times out after idleLimit frames and passes to the other side.
			if (idleTicks >= idleLimit) {
				idleTicks = 0;
				if (++selectedIndex >= 2) {
					selectedIndex = 0;
				}
				setSubMode(0);
				break;
			}
			int first = selectedIndex * 5;
			int end = (selectedIndex + 1) * 5;
			int from = activeEntity;
			int nearest = 819200;
			int fromX = posX[from];
			int fromY = posY[from];
			if (sideComputer[selectedIndex]) {
				// computer player: try one of 15 shots per frame in a dry run
				// and remember the one that gets the ball closest to the goal
				if (pathStep == 0) {
					bestDistance = 819200;
					bestIndex = activeEntity;
					initialAngle = -1;
					initialOffset = 0;
				}
				// Runs one trial per frame while fewer than 15 have run and none has scored.
				if (pathStep < 15 && bestDistance >= 0) {
					simulating = true;
					int teamFirst = selectedIndex * 5;
					// Trial shots use full power against mass[0]: 614400 / 20 - 588 = 30132 on
					// pitch 0.
					int shotSpeed = 614400 / mass[0] - (friction[pitchId] * 10045 >> 10);
					int goalY;
					// Team 0 attacks the negative-Y goal, team 1 the positive one.
					if (sideTeam[selectedIndex] == 0) {
						goalY = posY[12];
					} else {
						goalY = posY[10];
					}
					int previousBest = bestDistance;
					// 15 trials: each of the side's five players with aim offsets -1, 0 and 1.
					// pathStep 7 is the third player with offset 0.
					int shooter = teamFirst + pathStep / 3;
					int offset = pathStep % 3 - 1;
					for (int k = 0; k < 19; k++) {
						backupPosX[k] = posX[k];
						backupPosY[k] = posY[k];
						backupVelX[k] = velX[k];
						backupVelY[k] = velY[k];
						backupSpeedMag[k] = speedMag[k];
						backupMass[k] = mass[k];
					}
					// Aims at the ball's centre, shifted sideways by offset * 16 pixels.
					int dx = posX[14] - posX[shooter] + (offset << 14);
					int dy = posY[14] - posY[shooter];
					int dist = approxMagnitude(dx, dy);
					// The direction is kept as a percentage before scaling to shotSpeed, so
					// integer division does not wipe it out.
					velX[shooter] = dx * 100 / dist * shotSpeed / 100;
					velY[shooter] = dy * 100 / dist * shotSpeed / 100;
					boolean moving = true;
					int steps = 0;
					// Runs up to 16 physics steps, stopping early when everything rests or the
					// ball is in a goal.
					while (moving) {
						moving = false;
						updatePhysics();
						for (int k = 0; k < entityCount; k++) {
							if (velX[k] != 0 || velY[k] != 0) {
								moving = true;
								break;
							}
						}
						if (!moving || mass[14] == 100) {
							moving = false;
						}
						if (++steps > 15) {
							moving = false;
						}
					}
					// A trial that puts the ball into the target goal, with the shooter's
					// animation state 0, wins outright; bestDistance -1 ends the search.
					if (mass[14] == 100 && animState[shooter] == 0
							&& (goalY > 0 && posY[14] > 0 || goalY < 0 && posY[14] < 0)) {
						bestIndex = shooter;
						initialAngle = 14;
						initialOffset = offset;
						bestDistance = -1;
						restoreEntities();
					}
					int remaining;
					// Otherwise the trial that leaves the ball nearest the centre of the target
					// goal is kept.
					if ((remaining = approxMagnitude(posX[14], posY[14] - goalY)) < previousBest
							&& mass[14] != 100 && bestDistance >= 0) {
						bestIndex = shooter;
						initialAngle = 14;
						initialOffset = offset;
						bestDistance = remaining;
					}
					restoreEntities();
					simulating = false;
				}
				// After 15 trials the best shooter is chosen at full power. The camera, held still
				// during the search, then moves to it until aiming starts at pathStep 26.
				if (++pathStep >= 15) {
					activeEntity = bestIndex;
					initialSpeed = 600;
				}
				if (pathStep > 25) {
					nextTurn();
				}
				break;
			}
			// the cursor keys move the selection to a team-mate in that direction
			boolean found = false;
			switch (pendingKey) {
			// Keys 310 to 313 pan the camera by 10 pixels.
			case 310:
				cameraOffsetX -= 10240;
				break;
			case 311:
				cameraOffsetY += 10240;
				break;
			case 312:
				cameraOffsetY -= 10240;
				break;
			case 313:
				cameraOffsetX += 10240;
				break;
			case 700:
			case 707:
				nextTurn();
				pendingKey = 0;
				break;
			case 701: {
				// Up picks the nearest team-mate inside the upward wedge y - fromY >= |x - fromX|
				// / 2; if there is none, it picks the team-mate above that is nearest by Y alone.
				int lineA = fromX / 2 + fromY;
				int lineB = -fromX / 2 + fromY;
				for (int j = first; j < end; j++) {
					int x = posX[j];
					int y = posY[j];
					int dist;
					if (j != from && y >= -x / 2 + lineA && y >= x / 2 + lineB
							&& (dist = approxMagnitude(x - fromX, y - fromY)) < nearest) {
						activeEntity = j;
						nearest = dist;
						found = true;
						cameraOffsetX = 0;
						cameraOffsetY = 0;
					}
				}
				if (!found) {
					int closest = 819200;
					for (int j = first; j < end; j++) {
						int y = posY[j];
						int diff;
						int gap;
						if (j != from && y > fromY && (gap = (diff = y - fromY) < 0 ? -diff : diff) < closest) {
							activeEntity = j;
							closest = gap;
							cameraOffsetX = 0;
							cameraOffsetY = 0;
						}
					}
				}
				pendingKey = 0;
				break;
			}
			case 702: {
				// Down: the mirror wedge below.
				int lineA = fromX / 2 + fromY;
				int lineB = -fromX / 2 + fromY;
				for (int j = first; j < end; j++) {
					int x = posX[j];
					int y = posY[j];
					int dist;
					if (j != from && y <= -x / 2 + lineA && y <= x / 2 + lineB
							&& (dist = approxMagnitude(x - fromX, y - fromY)) < nearest) {
						activeEntity = j;
						nearest = dist;
						found = true;
						cameraOffsetX = 0;
						cameraOffsetY = 0;
					}
				}
				if (!found) {
					int closest = 819200;
					for (int j = first; j < end; j++) {
						int y = posY[j];
						int diff;
						int gap;
						if (j != from && y < fromY && (gap = (diff = y - fromY) < 0 ? -diff : diff) < closest) {
							activeEntity = j;
							closest = gap;
							cameraOffsetX = 0;
							cameraOffsetY = 0;
						}
					}
				}
				pendingKey = 0;
				break;
			}
			case 703: {
				// Left picks the nearest team-mate with x < fromX and |y - fromY| <= 2 * |x -
				// fromX|; otherwise it picks the team-mate to the left that is nearest by X alone.
				int lineA = (fromX << 1) + fromY;
				int lineB = (-fromX << 1) + fromY;
				for (int j = first; j < end; j++) {
					int x = posX[j];
					int y = posY[j];
					int dist;
					if (j != from && y <= (-x << 1) + lineA && y >= (x << 1) + lineB
							&& (dist = approxMagnitude(x - fromX, y - fromY)) < nearest) {
						activeEntity = j;
						nearest = dist;
						found = true;
						cameraOffsetX = 0;
						cameraOffsetY = 0;
					}
				}
				if (!found) {
					int closest = 819200;
					for (int j = first; j < end; j++) {
						int x = posX[j];
						int diff;
						int gap;
						if (j != from && x < fromX && (gap = (diff = x - fromX) < 0 ? -diff : diff) < closest) {
							activeEntity = j;
							closest = gap;
							cameraOffsetX = 0;
							cameraOffsetY = 0;
						}
					}
				}
				pendingKey = 0;
				break;
			}
			case 704: {
				// Right: the mirror wedge.
				int lineA = (fromX << 1) + fromY;
				int lineB = (-fromX << 1) + fromY;
				for (int j = first; j < end; j++) {
					int x = posX[j];
					int y = posY[j];
					int dist;
					if (j != from && y >= (-x << 1) + lineA && y <= (x << 1) + lineB
							&& (dist = approxMagnitude(x - fromX, y - fromY)) < nearest) {
						activeEntity = j;
						nearest = dist;
						found = true;
						cameraOffsetX = 0;
						cameraOffsetY = 0;
					}
				}
				if (!found) {
					int closest = 819200;
					for (int j = first; j < end; j++) {
						int x = posX[j];
						int diff;
						int gap;
						if (j != from && x > fromX && (gap = (diff = x - fromX) < 0 ? -diff : diff) < closest) {
							activeEntity = j;
							closest = gap;
							cameraOffsetX = 0;
							cameraOffsetY = 0;
						}
					}
				}
				pendingKey = 0;
				break;
			}
			}
			break;
		}
		case 1:
			elapsedTicks++;
			idleTicks++;
			if (elapsedTicks >= (halvesPlayed + 1) * halfDuration) {
				finishHalf();
				break;
			}
			// A timeout while aiming calls setSubMode(0) twice. The first call comes from phase 1
			// and keeps the old player. The second, from phase 0, picks the new side's player
			// nearest the ball and restarts its timer.
			if (idleTicks >= idleLimit) {
				idleTicks = 0;
				if (++selectedIndex >= 2) {
					selectedIndex = 0;
				}
				setSubMode(0);
				setSubMode(0);
				break;
			}
			// Computer aim: toward the planned target entity plus the sideways offset, at a speed
			// from the planned power.
			if (sideComputer[selectedIndex]) {
				angle[activeEntity] = initialAngle;
				power[activeEntity] = initialSpeed;
				int shooter = activeEntity;
				int drag = friction[pitchId];
				launchSpeed[shooter] = (power[shooter] << 10) / mass[shooter] - (drag * 10045 >> 10);
				int dx = posX[initialAngle >= 0 ? initialAngle : 14] - posX[shooter] + (initialOffset << 14);
				int dy = posY[initialAngle >= 0 ? initialAngle : 14] - posY[shooter];
				// lower skill levels aim less precisely
				switch (aimSkill) {
				case 0:
					// Error is (2 * (0..99 - 50) << 14) / 50, up to 32 pixels per axis; level 1
					// divides by 150, giving up to about 11.
					dx += (2 * (randomInt(100) - 50) << 14) / 50;
					dy += (2 * (randomInt(100) - 50) << 14) / 50;
					break;
				case 1:
					dx += (2 * (randomInt(100) - 50) << 14) / 150;
					dy += (2 * (randomInt(100) - 50) << 14) / 150;
					break;
				}
				int dist = approxMagnitude(dx, dy);
				// Without a usable plan, the computer aims at a random opponent, or at the ball
				// when roll is 81 or more, with up to 16 pixels of random error.
				if (dy == 0 || dist == 0 || initialAngle < 0) {
					int roll = randomInt(100);
					// (selectedIndex + 1) & 1 is the other side, so target is one of its five
					// slots.
					int target = (selectedIndex + 1 & 1) * 5 + randomInt(5);
					if (roll > 80) {
						target = 14;
					}
					dx = (randomInt(100) - 50 << 14) / 50 + posX[target] - posX[shooter];
					dy = (randomInt(100) - 50 << 14) / 50 + posY[target] - posY[shooter];
					dist = approxMagnitude(dx, dy);
				}
				// A distance of 0 leaves the velocity unchanged.
				if (dist != 0) {
					velX[shooter] = dx * 100 / dist * launchSpeed[shooter] / 100;
					velY[shooter] = dy * 100 / dist * launchSpeed[shooter] / 100;
				}
				maybeStartKick(shooter);
				nextTurn();
				break;
			}
			switch (pendingKey) {
			case 310:
				cameraOffsetX -= 10240;
				break;
			case 311:
				cameraOffsetY += 10240;
				break;
			case 312:
				cameraOffsetY -= 10240;
				break;
			case 313:
				cameraOffsetX += 10240;
				break;
			case 700:
				// Select shoots; 707 returns to choosing a player.
				launchEntity(current);
				nextTurn();
				pendingKey = 0;
				break;
			case 701:
				raisePower(current);
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				break;
			case 702:
				lowerPower(current);
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				break;
			case 703:
				turnLeft(current);
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				break;
			case 704:
				turnRight(current);
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				break;
			case 707:
				nextTurn();
				pendingKey = 0;
				break;
			}
			// Turn speed and power speed fall back when their keys are not held.
			if (pendingKey != 703 && pendingKey != 704) {
				turnRate = 1;
			}
			if (pendingKey != 701 && pendingKey != 702) {
				accelRate = 10;
			}
			break;
		case 2: {
			elapsedTicks++;
			// Physics runs until every entity rests or the ball lands in a goal.
			updatePhysics();
			boolean moving = false;
			for (int k = 0; k < entityCount; k++) {
				if (velX[k] != 0 || velY[k] != 0) {
					moving = true;
					break;
				}
			}
			if (moving && mass[14] != 100) {
				break;
			}
			nextTurn();
			break;
		}
		case 3:
		case 4:
		case 5:
			// Message phases wait for select.
			switch (pendingKey) {
			case 700:
			case 707:
				nextTurn();
				pendingKey = 0;
				break;
			}
			break;
		}
		updateCamera();
		scrollMessage();
	}

	/**
	 * Picks what the camera follows and eases toward it.
	 */
	private static void updateCamera() {
		switch (subMode) {
		case 0:
			focusIndex = activeEntity;
			break;
		case 1:
			focusIndex = activeEntity;
			break;
		case 2:
			// While the ball rests in play, the camera stays on it if it is already there,
			// otherwise on the active player. Once the ball moves or scores, the camera follows
			// the ball.
			if (velX[14] == 0 && velY[14] == 0 && mass[14] != 100) {
				if (focusIndex != 14) {
					focusIndex = activeEntity;
				}
				break;
			}
			focusIndex = 14;
			break;
		case 3:
		case 4:
		case 5:
			focusIndex = 14;
			break;
		}
		// The offsets put the focus at the screen centre (104, 111): -104 pixels in X and +82.5 in
		// Y, since drawPitch flips Y below the 29-pixel top bar.
		cameraTargetX = (128 * posX[focusIndex] >> 7) - 106496;
		cameraTargetY = (128 * posY[focusIndex] >> 7) + 84480;
		switch (subMode) {
		case 0:
			cameraTargetX += cameraOffsetX;
			cameraTargetY += cameraOffsetY;
			break;
		case 1:
			// look ahead in the aiming direction
			cameraTargetX += sine(angle[activeEntity]) * 90112 >> 10;
			cameraTargetY -= sine(angle[activeEntity] - 90) * 90112 >> 10;
			cameraTargetX += cameraOffsetX;
			cameraTargetY += cameraOffsetY;
			break;
		}
		// Clamps the target to -208..0 pixels in X and -91..256 in Y. The clamped amount is moved
		// into the pan offset, so panning past an edge cannot build up.
		if (cameraTargetX < -212992) {
			cameraOffsetX += -212992 - cameraTargetX;
			cameraTargetX = -212992;
		} else if (cameraTargetX + 212992 > 212992) {
			cameraOffsetX += 0 - cameraTargetX;
			cameraTargetX = 0;
		}
		if (cameraTargetY < -93184) {
			cameraOffsetY += -93184 - cameraTargetY;
			cameraTargetY = -93184;
		} else if (cameraTargetY > 262144) {
			cameraOffsetY += 262144 - cameraTargetY;
			cameraTargetY = 262144;
		}
		// Eases a quarter of the way per frame (40 pixels away gives a 10-pixel step) and snaps
		// once the step is under one pixel. During a computer search the camera holds still.
		if (penaltyShootout || subMode != 0 || !sideComputer[selectedIndex] || pathStep >= 15) {
			cameraStepX = (cameraTargetX - cameraX) / 4;
			cameraStepY = (cameraTargetY - cameraY) / 4;
			if (cameraStepX < 1024 && cameraStepX > -1024) {
				cameraX = cameraTargetX;
			} else {
				cameraX += cameraStepX;
			}
			if (cameraStepY < 1024 && cameraStepY > -1024) {
				cameraY = cameraTargetY;
			} else {
				cameraY += cameraStepY;
			}
		}
		cameraPixelX = cameraX >> 10;
		cameraPixelY = cameraY >> 10;
	}

	/**
	 * Advances all entities one step: friction, the first half move, a collision and wall pass,
	 * the second half move, a second pass in reverse order, then pushing overlaps apart. The
	 * active player's kick animation advances last.
	 */
	private static void updatePhysics() {
		int drag = friction[pitchId];
		boolean hit = false;
		// slow everything down, then move it by half of its velocity
		for (int k = entityCount - 1; k >= 0; k--) {
			speedMag[k] = approxMagnitude(velX[k], velY[k]);
			int before = speedMag[k];
			// Speed drops by one friction step and the velocity is rescaled to match, keeping its
			// direction: 19892 becomes 19304 on pitch 0.
			speedMag[k] -= drag * 10045 >> 10;
			if (speedMag[k] <= 0) {
				speedMag[k] = 0;
				velX[k] = 0;
				velY[k] = 0;
			} else {
				velX[k] = velX[k] * speedMag[k] / before;
				velY[k] = velY[k] * speedMag[k] / before;
			}
			stepX[k] = velX[k] >> 1;
			stepY[k] = velY[k] >> 1;
			posX[k] += stepX[k];
			posY[k] += stepY[k];
		}

		for (int k = 0; k < entityCount; k++) {
			int other = -1;
			int x = posX[k];
			int y = posY[k];
			int r = radius[k];
			int m = mass[k];
			// Each entity is tested against later slots, and only its first overlap is resolved.
			// Pairs of two fixed entities are skipped, and the box test rejects far pairs before
			// squaring.
			for (int j = k + 1; j < entityCount; j++) {
				if (m != 100 || mass[j] != 100) {
					int limit = r + radius[j];
					int dx = posX[j] - x;
					int distX = dx > 0 ? dx : -dx;
					int dy = posY[j] - y;
					int distY = dy > 0 ? dy : -dy;
					if (distX <= limit && distY <= limit && distX * distX + distY * distY <= limit * limit) {
						other = j;
						break;
					}
				}
			}
			if (other >= 0) {
				hit = true;
				collideEntities(k, other);
				collided[k] = true;
				collided[other] = true;
				// The rest of the step uses the velocity after the collision.
				stepX[k] = velX[k] >> 1;
				stepY[k] = velY[k] >> 1;
			}
			// Only movable entities meet the walls, at ±176 pixels in X and ±224 in Y.
			if (m != 100) {
				boolean left = posX[k] - r < -180224;
				boolean right = posX[k] + r > 180224;
				boolean top = posY[k] + r > 229376;
				boolean bottom = posY[k] - r < -229376;
				if ((left || right || top || bottom) && bounceOffWalls(k, left, right, top, bottom)) {
					hit = true;
					stepX[k] = velX[k] >> 1;
					stepY[k] = velY[k] >> 1;
				}
			}
		}

		// second half step
		for (int k = entityCount - 1; k >= 0; k--) {
			posX[k] += stepX[k];
			posY[k] += stepY[k];
		}

		for (int k = entityCount - 1; k >= 0; k--) {
			int other = -1;
			int x = posX[k];
			int y = posY[k];
			int r = radius[k];
			int m = mass[k];
			// The second pass runs downward against earlier slots, so overlaps skipped by the
			// first-overlap rule above get another chance.
			for (int j = k - 1; j >= 0; j--) {
				if (m != 100 || mass[j] != 100) {
					int limit = r + radius[j];
					int dx = posX[j] - x;
					int distX = dx > 0 ? dx : -dx;
					int dy = posY[j] - y;
					int distY = dy > 0 ? dy : -dy;
					if (distX <= limit && distY <= limit && distX * distX + distY * distY <= limit * limit) {
						other = j;
						break;
					}
				}
			}
			if (other >= 0) {
				hit = true;
				collideEntities(k, other);
				collided[k] = true;
				collided[other] = true;
				stepX[k] = velX[k] >> 1;
				stepY[k] = velY[k] >> 1;
			}
			if (m != 100) {
				boolean left = posX[k] - r < -180224;
				boolean right = posX[k] + r > 180224;
				boolean top = posY[k] + r > 229376;
				boolean bottom = posY[k] - r < -229376;
				if ((left || right || top || bottom) && bounceOffWalls(k, left, right, top, bottom)) {
					hit = true;
					stepX[k] = velX[k] >> 1;
					stepY[k] = velY[k] >> 1;
				}
			}
		}

		// push overlapping entities apart
		if (hit) {
			for (int k = 0; k < entityCount; k++) {
				int x = posX[k];
				int y = posY[k];
				int r = radius[k];
				int m = mass[k];
				for (int j = k + 1; j < entityCount; j++) {
					int otherMass = mass[j];
					if (m != 100 || otherMass != 100) {
						int limit = r + radius[j];
						int dx = posX[j] - x;
						int distX = dx > 0 ? dx : -dx;
						int dy = posY[j] - y;
						int distY = dy > 0 ? dy : -dy;
						if (distX <= limit && distY <= limit) {
							int dist;
							if (distX * distX + distY * distY < limit * limit && (dist = approxMagnitude(dx, dy)) > 0) {
								// Two movable entities each move half the overlap; against a fixed
								// one, the movable one takes all of it. push is negative, so each
								// moves away from the other: an overlap of 2000 units moves each
								// by 1000.
								if (m != 100 && otherMass != 100) {
									int push = dist - limit >> 1;
									int pushX = dx * push / dist;
									int pushY = dy * push / dist;
									posX[k] += pushX;
									posY[k] += pushY;
									posX[j] -= pushX;
									posY[j] -= pushY;
								} else if (otherMass == 100) {
									int push = dist - limit;
									posX[k] += dx * push / dist;
									posY[k] += dy * push / dist;
								} else if (m == 100) {
									int push = dist - limit;
									posX[j] -= dx * push / dist;
									posY[j] -= dy * push / dist;
								}
							}
						}
					}
				}
			}
		}

		// advance the kick animation of the active player
		if (!simulating && animState[activeEntity] >= 2) {
			int anim = animState[activeEntity];
			int frame = animFrame[activeEntity];
			// An animation number outside bank 3's table falls back to row 0 for its length.
			if (anim >= Sprite.spritePartIndices[3].length) {
				anim = 0;
			}
			byte next;
			if (frame < 0) {
				next = -1;
			} else {
				// Past the last frame the animation ends with state 1 and frame 0.
				frame++;
				if (frame >= Sprite.spritePartIndices[3][anim].length) {
					frame = -1;
				}
				next = (byte) frame;
			}
			animFrame[activeEntity] = next;
			if (animFrame[activeEntity] < 0) {
				animState[activeEntity] = 1;
				animFrame[activeEntity] = 0;
			}
		}
	}

	/**
	 * Pushes entity i back inside the field with its velocity pointing inward, and reports whether
	 * a real bounce happened. For the ball at an end wall it also checks for a goal.
	 */
	private static boolean bounceOffWalls(int i, boolean left, boolean right,
			boolean top, boolean bottom) {
		int oldX = posX[i];
		int vx = velX[i];
		int vy = velY[i];
		int r = radius[i];
		boolean bounced = false;
		if (right) {
			posX[i] = 180224 - r;
			velX[i] = -Math.abs(vx);
			bounced = true;
		} else if (left) {
			posX[i] = r - 180224;
			velX[i] = Math.abs(vx);
			bounced = true;
		}
		if (top) {
			posY[i] = 229376 - r;
			velY[i] = -Math.abs(vy);
			bounced = true;
			if (i == 14) {
				// The goal test uses the X from before the clamp: the whole ball must lie between
				// the two post centres.
				if (mass[14] != 100) {
					// the ball went in between the posts
					if (oldX - r > posX[10] && oldX + r < posX[11]) {
						// A scored ball becomes fixed (mass 100) and stops; nextTurn and the
						// series steps read this as a goal.
						mass[14] = 100;
						speedMag[14] = 0;
						velX[14] = 0;
						velY[14] = 0;
						stepX[14] = 0;
						stepY[14] = 0;
						// A dry run stops here, before scores, badges or sound.
						if (simulating) {
							return false;
						}
						// Goal at the positive-Y end: side 0 scores when it plays team 1,
						// otherwise side 1. In a penalty series it counts as a penalty win
						// instead.
						if (sideTeam[0] == 1) {
							if (state == 10) {
								sideWins[0]++;
							} else {
								// Badges depend on whose turn it was and which side is computer.
								if ((sideComputer[0] || sideComputer[1])
										&& selectedIndex == 1) {
									if (sideComputer[1]) {
										GameCanvas2.awardBadge(11, 16777216);
									} else {
										GameCanvas2.awardBadge(10, 16777216);
									}
								}
								sideScore[0]++;
								// The turn goes to the side that conceded.
								selectedIndex = 1;
							}
						} else if (state == 10) {
							sideWins[1]++;
						} else {
							if ((sideComputer[0] || sideComputer[1])
									&& selectedIndex == 0) {
								if (sideComputer[0]) {
									GameCanvas2.awardBadge(11, 16777216);
								} else {
									GameCanvas2.awardBadge(10, 16777216);
								}
							}
							sideScore[1]++;
							selectedIndex = 0;
						}
						bounced = false;
						if (!simulating) {
							GameCanvas2.playMusic();
							GameCanvas2.vibrate();
						}
					}
				} else {
					// A ball already in the goal just stays stopped.
					velX[14] = 0;
					velY[14] = 0;
					bounced = false;
				}
			}
		} else if (bottom) {
			// At the negative-Y end, goals count only outside a penalty series: for side 0 when it
			// plays team 0, otherwise for side 1.
			posY[i] = r - 229376;
			velY[i] = Math.abs(vy);
			bounced = true;
			if (i == 14) {
				if (mass[14] != 100) {
					if (oldX - r > posX[12] && oldX + r < posX[13]) {
						mass[14] = 100;
						speedMag[14] = 0;
						velX[14] = 0;
						velY[14] = 0;
						stepX[14] = 0;
						stepY[14] = 0;
						if (simulating) {
							return false;
						}
						if (sideTeam[0] == 0) {
							if (state != 10) {
								if ((sideComputer[0] || sideComputer[1])
										&& selectedIndex == 1) {
									if (sideComputer[1]) {
										GameCanvas2.awardBadge(11, 16777216);
									} else {
										GameCanvas2.awardBadge(10, 16777216);
									}
								}
								sideScore[0]++;
								selectedIndex = 1;
							}
						} else if (state != 10) {
							if ((sideComputer[0] || sideComputer[1])
									&& selectedIndex == 0) {
								if (sideComputer[0]) {
									GameCanvas2.awardBadge(11, 16777216);
								} else {
									GameCanvas2.awardBadge(10, 16777216);
								}
							}
							sideScore[1]++;
							selectedIndex = 0;
						}
						bounced = false;
						if (!simulating) {
							GameCanvas2.playMusic();
							GameCanvas2.vibrate();
						}
					}
				} else {
					velX[14] = 0;
					velY[14] = 0;
					bounced = false;
				}
			}
		}
		// Sound and vibration mark real bounces outside dry runs.
		if (!simulating && bounced) {
			GameCanvas2.playMusic();
			GameCanvas2.vibrate();
		}
		// Returns false after a goal, so the caller keeps the zeroed steps.
		return bounced;
	}

	/**
	 * Resolves a collision between two overlapping entities as an elastic impulse along the line
	 * of centres. Fixed entities (mass 100) keep their velocity but still count with mass 100. The
	 * result is then rescaled to keep the mass-weighted sum of speeds, and both entities are
	 * damped.
	 */
	private static void collideEntities(int i, int i1) {
		int x1 = posX[i];
		int y1 = posY[i];
		int x2 = posX[i1];
		int y2 = posY[i1];
		int xv1 = velX[i];
		int yv1 = velY[i];
		int xv2 = velX[i1];
		int yv2 = velY[i1];
		int m1 = mass[i];
		int m2 = mass[i1];
		long xDiff = x1 - x2;
		long yDiff = y1 - y2;
		int dis = approxMagnitude((int) xDiff, (int) yDiff);
		// unit normal, scaled by 1024
		long normalX = (xDiff << 10) / dis;
		long normalY = (yDiff << 10) / dis;
		// Velocity components along the normal, scaled by 1024.
		long vd1 = xv1 * normalX + yv1 * normalY;
		long vd2;
		// Only pairs closing along the normal are resolved; separating pairs return unchanged.
		if ((vd2 = xv2 * normalX + yv2 * normalY) - vd1 <= 0L) {
			return;
		}
		// Each entity changes by twice the relative normal speed times the other's mass over the
		// total mass, and >> 20 removes the two 1024 factors. A ball (10) hit by a player (20)
		// takes 2/3 of the doubled relative speed.
		long totalVel = vd1 - vd2 << 1;
		if (m1 != 100) {
			velX[i] = (int) (xv1 - (totalVel * m2 * normalX / (m1 + m2) >> 20));
			velY[i] = (int) (yv1 - (totalVel * m2 * normalY / (m1 + m2) >> 20));
		}
		if (m2 != 100) {
			velX[i1] = (int) (xv2 + (totalVel * m1 * normalX / (m1 + m2) >> 20));
			velY[i1] = (int) (yv2 + (totalVel * m1 * normalY / (m1 + m2) >> 20));
		}
		if (m1 != 100 || m2 != 100) {
			int rv1 = speedMag[i];
			int rv2 = speedMag[i1];
			speedMag[i] = approxMagnitude(velX[i], velY[i]);
			speedMag[i1] = approxMagnitude(velX[i1], velY[i1]);
			// Mass-weighted speed sums before and after; all four components are scaled by their
			// ratio.
			long tv1 = m1 * rv1 + m2 * rv2;
			long tv2;
			if ((tv2 = m1 * speedMag[i] + m2 * speedMag[i1]) > 0L) {
				if (velX[i] != 0) {
					velX[i] = (int) (velX[i] * tv1 / tv2);
				}
				if (velY[i] != 0) {
					velY[i] = (int) (velY[i] * tv1 / tv2);
				}
				if (velX[i1] != 0) {
					velX[i1] = (int) (velX[i1] * tv1 / tv2);
				}
				if (velY[i1] != 0) {
					velY[i1] = (int) (velY[i1] * tv1 / tv2);
				}
			}
		}
		if (m1 != 100) {
			int before = speedMag[i];
			// Then damping: the first entity keeps 8/10 of its speed and the second 26/32, so
			// 10000 becomes 8000 and 8125.
			speedMag[i] = before * 8 / 10;
			if (speedMag[i] <= 0) {
				speedMag[i] = 0;
				velX[i] = 0;
				velY[i] = 0;
			} else {
				velX[i] = velX[i] * speedMag[i] / before;
				velY[i] = velY[i] * speedMag[i] / before;
			}
		}
		if (m2 != 100) {
			int before = speedMag[i1];
			speedMag[i1] = before * 26 >> 5;
			if (speedMag[i1] <= 0) {
				speedMag[i1] = 0;
				velX[i1] = 0;
				velY[i1] = 0;
			} else {
				velX[i1] = velX[i1] * speedMag[i1] / before;
				velY[i1] = velY[i1] * speedMag[i1] / before;
			}
		}
		if (!simulating) {
			GameCanvas2.vibrate();
			GameCanvas2.playMusic();
		}
	}

	/**
	 * Draws the match: ground and marking tiles, shadows, entities, aiming aids, the minimap, the
	 * top bar with clock, score and turn timer, the ticker and the bottom bars. Field units map to
	 * pixels by >> 10, with Y flipped.
	 */
	private static void drawPitch(Graphics graphics) {
		int ballX = 0;
		int ballY = 0;
		graphics.setColor(0);
		// The field view is 208 by 165 pixels, starting at y 29.
		graphics.setClip(0, 29, 208, 165);
		graphics.setColor(65280);
		// The tile grid covers field x -208..208 and y 256 down to -256 pixels. Only visible tiles
		// are drawn, clamped to the 13 by 16 grid.
		int originX = -208 - cameraPixelX;
		int originY = -227 + cameraPixelY;
		int colFrom = (0 - originX - 32) / 32;
		int rowFrom = (29 - originY - 32) / 32;
		int colTo = (208 - originX) / 32;
		int rowTo = (194 - originY) / 32;
		if (colFrom < 0) {
			colFrom = 0;
		}
		if (rowFrom < 0) {
			rowFrom = 0;
		}
		if (colTo >= 13) {
			colTo = 12;
		}
		if (rowTo >= 16) {
			rowTo = 15;
		}
		for (int col = colFrom; col <= colTo; col++) {
			for (int row = rowFrom; row <= rowTo; row++) {
				Sprite.drawFrame(1, groundTiles[col][row], 0, originX + (col << 5), originY
						+ (row << 5), 0, graphics);
			}
		}
		// Overlay tiles are scanned from 5 columns and 4 rows further back, so ones placed before
		// the visible range are still drawn.
		colFrom -= 5;
		rowFrom -= 4;
		if (colFrom < 0)
			colFrom = 0;
		if (rowFrom < 0)
			rowFrom = 0;
		for (int col = colFrom; col <= colTo; col++) {
			for (int row = rowFrom; row <= rowTo; row++) {
				if (overlayTiles[col][row] >= 0) {
					Sprite.drawFrame(1, overlayTiles[col][row], 0, originX + (col << 5), originY
							+ (row << 5), 2, graphics);
				}
			}
		}
		// shadows
		for (int i = 0; i < entityCount; i++) {
			switch (kind[i]) {
			case 0:
			case 1: {
				// Shadows shift away from the centre in proportion to distance: up to 8 pixels for
				// players at the walls, 4 for the ball.
				int shadowX = 8 * posX[i] / 180224;
				int shadowY = -8 * posY[i] / 229376;
				int x = shadowX + (128 * posX[i] >> 17) - cameraPixelX;
				int y = shadowY + (-128 * posY[i] >> 17) + cameraPixelY;
				y += 29;
				if (x + 16 + 8 >= 0 && x - 16 - 8 <= 208 && y + 16 + 8 >= 29
						&& y - 16 - 8 <= 194) {
					Sprite.drawFrame(2, 3, 0, x, y, 2, graphics);
				}
				break;
			}
			case 2: {
				int shadowX = 4 * posX[i] / 180224;
				int shadowY = -4 * posY[i] / 229376;
				int x = shadowX + (128 * posX[i] >> 17) - cameraPixelX;
				int y = shadowY + (-128 * posY[i] >> 17) + cameraPixelY;
				y += 29;
				if (x + 16 + 8 >= 0 && x - 16 - 8 <= 208 && y + 16 + 8 >= 29
						&& y - 16 - 8 <= 194) {
					Sprite.drawFrame(2, 4, 0, x, y, 2, graphics);
				}
				break;
			}
			default:
				break;
			}
		}
		// Entities are drawn from the last slot down, so side 0's players end up on top; kind 3
		// entities are not drawn.
		for (int i = entityCount - 1; i >= 0; i--) {
			int x = 0 + (128 * posX[i] >> 17) - cameraPixelX;
			int y = 29 + (-128 * posY[i] >> 17) + cameraPixelY;
			switch (kind[i]) {
			case 0:
				if (x + 16 >= 0 && x - 16 <= 208 && y + 16 >= 29 && y - 16 <= 194) {
					Sprite.drawFrame(3, animState[i], animFrame[i], x, y, 2, graphics);
					// The card is drawn over the player only when it is idle.
					if (animState[i] == 0) {
						Sprite.drawFrame(2, 16 + sideCard[0], 0, x, y, 2, graphics);
					}
				}
				break;
			case 1:
				if (x + 16 >= 0 && x - 16 <= 208 && y + 16 >= 29 && y - 16 <= 194) {
					Sprite.drawFrame(4, animState[i], animFrame[i], x, y, 2, graphics);
					if (animState[i] == 0) {
						Sprite.drawFrame(2, 16 + sideCard[1], 0, x, y, 2, graphics);
					}
				}
				break;
			case 2:
				ballX = x;
				ballY = y;
				if (x + 16 >= 0 && x - 16 <= 208 && y + 16 >= 29 && y - 16 <= 194) {
					Sprite.drawFrame(2, 0, 0, x, y, 2, graphics);
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				if (x + 16 >= 0 && x - 16 <= 208 && y + 16 >= 29 && y - 16 <= 194) {
					Sprite.drawFrame(1, 24 + kind[i] - 4, 0, x, y, 2, graphics);
				}
				break;
			default:
				break;
			}
		}
		Sprite.drawFrame(2, 1, 0, 0 - cameraPixelX, -195 + cameraPixelY, 2, graphics);
		Sprite.drawFrame(2, 2, 0, 0 - cameraPixelX, 253 + cameraPixelY, 2, graphics);
		switch (subMode) {
		case 0:
			Sprite.drawFrame(2, 5, 0, 0 + (128 * posX[activeEntity] >> 17) - cameraPixelX,
					29 + (-128 * posY[activeEntity] >> 17) + cameraPixelY, 2, graphics);
			break;
		case 1: {
			int x = 0 + (128 * posX[activeEntity] >> 17) - cameraPixelX;
			int y = 29 + (-128 * posY[activeEntity] >> 17) + cameraPixelY;
			Sprite.drawFrame(2, 5, 0, x, y, 2, graphics);
			if (!sideComputer[selectedIndex]) {
				// aiming line, its length shows the shot power
				int r = 128 * radius[activeEntity] >> 17;
				int length = r + 12 + 72 - 12;
				// From 1 dot at power 100 to 10 at 600, spaced 6 pixels apart, starting 12 pixels
				// outside the player; power 400 gives 6 dots.
				int dots = 1 + 9 * (power[activeEntity] - 100) / 500;
				int endX = sine(angle[activeEntity]) * length >> 10;
				int endY = -(sine(angle[activeEntity] - 90) * length) >> 10;
				int gap = r + 12;
				int startX = sine(angle[activeEntity]) * gap >> 10;
				int startY = -(sine(angle[activeEntity] - 90) * gap) >> 10;
				for (int d = 0; d < dots; d++) {
					Sprite.drawFrame(2, 6, 0, x + startX + d * (endX - startX) / 10,
							y - startY - d * (endY - startY) / 10, 2, graphics);
				}
			}
			break;
		}
		default:
			break;
		}
		// arrow towards the ball when it is off screen
		if (ballX <= 0 || ballX >= 208 || ballY <= 29 || ballY >= 194) {
			// The line from the screen centre (104, 111) to the ball is cut first by the left or
			// right edge, otherwise by the top or bottom; scale <= 1024 means the edge comes
			// before the ball.
			boolean found = false;
			int dx = ballX - 104;
			int dy = ballY - 111;
			int edgeX = 0;
			int edgeY = 0;
			int arrow = 12;
			if (dx != 0) {
				if (dx < 0) {
					edgeX = 0;
					arrow = 14;
				} else {
					edgeX = 208;
					arrow = 15;
				}
				int scale;
				int y;
				if ((scale = (edgeX - 104 << 10) / dx) <= 1024 && (y = 111 + (scale * dy >> 10)) >= 29 && y <= 194) {
					edgeY = y;
					found = true;
				}
			}
			if (!found && dy != 0) {
				if (dy < 0) {
					edgeY = 29;
					arrow = 12;
				} else {
					edgeY = 194;
					arrow = 13;
				}
				int scale;
				int x;
				if ((scale = (edgeY - 111 << 10) / dy) <= 1024 && (x = 104 + (scale * dx >> 10)) >= 0 && x <= 208) {
					edgeX = x;
					found = true;
				}
			}
			if (found) {
				// The arrow is placed in a box spanning 24..184 by 53..170, inset from the view.
				Sprite.drawFrame(2, arrow, 0, 24 + edgeX * 160 / 208, 53 + (edgeY - 29) * 117 / 165, 0, graphics);
			}
		}

		// Minimap 54 by 72 pixels centred at (27, 65), using field pixels times 54/352 and 72/448.
		// In the choose and aim phases the active player gets a different dot.
		if (showHud) {
			Sprite.drawFrame(2, 36, 0, 0, 29, 0, graphics);
			for (int i = 0; i < entityCount; i++) {
				int frameIndex = -1;
				switch (kind[i]) {
				case 0:
					frameIndex = 37;
					switch (subMode) {
					case 0:
					case 1:
						if (i == activeEntity) {
							frameIndex = 38;
						}
						break;
					}
					break;
				case 1:
					frameIndex = 39;
					switch (subMode) {
					case 0:
					case 1:
						if (i == activeEntity) {
							frameIndex = 40;
						}
						break;
					}
					break;
				case 2:
					frameIndex = 41;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					frameIndex = 56;
					break;
				}
				if (frameIndex != -1) {
					Sprite.drawFrame(2, frameIndex, 0, 27 + (posX[i] >> 10) * 54 / 352,
							65 + (-posY[i] >> 10) * 72 / 448, 0, graphics);
				}
			}
		}
		switch (subMode) {
		case 3:
			Sprite.drawFrame(2, 45, 0, 104, 111, 0, graphics);
			GameCanvas2.drawBlock(69, 0, 0, 0, 29, 208, 165, graphics, 3);
			break;
		}
		graphics.setClip(0, 0, 208, 208);
		for (int i = 0; i <= 2; i++) {
			Sprite.drawFrame(2, 7, 0, i * 90, 0, 0, graphics);
		}
		Sprite.drawFrame(2, 8, 0, 104, 0, 0, graphics);
		Sprite.drawFrame(2, 11, 0, 0, 0, 0, graphics);
		int sideFrame = selectedIndex == 0 ? 0 : 1;
		Sprite.drawFrame(2, 9, sideFrame, 104, 0, 0, graphics);
		Sprite.drawFrame(2, 10, sideFrame, 208, 0, 0, graphics);

		// At 66 ms per frame, 3637 frames show as 4:00.
		int seconds = (int) (elapsedTicks * 66L / 1000L);
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		GameCanvas2.drawText(-1, "" +
				minutes + ":" + (seconds < 10 ? "0" : "") + seconds,
				-1, GameCanvas2.textColors[1],
				0, 0, 20, 2, 64, 26, graphics, 3);
		// Goals in a match, penalty wins in a series.
		GameCanvas2.drawText(-1, state != 10 ? (""
				+ sideScore[0] + ":" + sideScore[1])
				: (""
						+ sideWins[0] + ":" + sideWins[1]),
				-1, GameCanvas2.textColors[1],
				0, 0, 139, 2, 54, 26, graphics, 3);
		if (state != 10) {
			switch (subMode) {
			case 0:
			case 1: {
				// time left for this turn
				int left;
				// Seconds left in the turn: 30 at its start, never below 0.
				if ((left = (int) ((idleLimit - idleTicks) * 66L / 1000L)) < 0) {
					left = 0;
				}
				GameCanvas2.drawText(-1,
						":" + (left < 10
								? "0"
								: "") + left,
						-1, GameCanvas2.textColors[1], 0, 0, 0, 2, 208, 26,
						graphics, 3);
				break;
			}
			}
		} else {
			GameCanvas2.drawText(-1, ""
					+ (1 + (roundCount >> 1)), -1,
					GameCanvas2.textColors[1],
					0, 0, 0, 2, 208, 26, graphics, 3);
		}
		graphics.setColor(5481);
		graphics.fillRect(0, 195, 208, 13);
		graphics.setColor(16777215);
		graphics.fillRect(0, 194, 208, 1);
		// Ticker band, 13 pixels high at the bottom, scrolled by messageScroll.
		GameCanvas2.drawText(messageId, messageText, messageIcon,
				GameCanvas2.textColors[0],
				messageScroll, 0, 0, 195, 208, 13, graphics, 36);
		switch (subMode) {
		case 0:
			if (!sideComputer[selectedIndex]) {
				GameCanvas2.drawBottomBar(3, graphics);
			}
			break;
		case 1:
			if (!sideComputer[selectedIndex]) {
				Sprite.drawSprite(0, 12, 104, 194, 33, graphics);
				Sprite.drawSprite(0, 13, 104, 194, 33, graphics);
				if (state != 10) {
					GameCanvas2.drawBottomBar(9, graphics);
				}
			}
			break;
		case 3:
			GameCanvas2.drawBottomBar(3, graphics);
			break;
		case 4:
			GameCanvas2.drawBlock(98, 0, 0, 0, 26, 208, 169, graphics, 3);
			GameCanvas2.drawBottomBar(3, graphics);
			break;
		case 5:
			GameCanvas2.drawBlock(99, 0, 0, 0, 26, 208, 169, graphics, 3);
			GameCanvas2.drawBottomBar(3, graphics);
			break;
		}
		GameCanvas2.drawBottomBar(8, graphics);
	}

	// tournament bracket
	private static void drawBracket(Graphics g) {
		GameCanvas2.drawBackground(bracketX, bracketY, false, g);
		int originX = bracketX;
		int originY = bracketY;
		Sprite.drawFrame(2, 43, 0, originX + 56, originY + 48,
				2, g);
		Sprite.drawFrame(2, 43, 0, originX + 56, originY + 144,
				2, g);
		Sprite.drawFrame(2, 44, 0, originX + 112, originY + 96,
				2, g);
		// Marker at the current match: stage 5 sits at 48 + 4 * 24 = 144, the second pair of the
		// second round.
		int markerX;
		int markerY;
		if (stage < 4) {
			markerX = bracketX + 28;
			markerY = bracketY + 24 + (stage << 1) * 24;
		} else if (stage < 6) {
			markerX = bracketX + 84;
			markerY = bracketY + 48 + (stage - 4 << 2) * 24;
		} else {
			markerX = bracketX + 140;
			markerY = bracketY + 96;
		}
		Sprite.drawFrame(2, 55, 0, markerX, markerY,
				2, g);
		// First-round pairs are 48 pixels apart, second-round pairs 96, and the final is a single
		// pair. Side 0's player is drawn up-left and side 1's down-right.
		int firstX = bracketX + 28;
		int firstY = bracketY + 24;
		for (int n = 0; n < 8; n += 2) {
			Sprite.drawFrame(3, 0, 0, firstX - 4, firstY - 10,
					2, g);
			if (lineup[n] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[n]],
						0, firstX - 4, firstY - 10, 2, g);
			}
			Sprite.drawFrame(4, 0, 0, firstX + 4, firstY + 10,
					2, g);
			if (lineup[n + 1] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[n + 1]],
						0, firstX + 4, firstY + 10, 2, g);
			}
			firstY += 48;
		}

		int secondX = bracketX + 84;
		int secondY = bracketY + 48;
		for (int n = 0; n < 4; n += 2) {
			Sprite.drawFrame(3, 0, 0, secondX - 4, secondY - 10,
					2, g);
			if (lineup[n + 8] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[n + 8]],
						0, secondX - 4, secondY - 10, 2, g);
			}
			Sprite.drawFrame(4, 0, 0, secondX + 4, secondY + 10,
					2, g);
			if (lineup[n + 8 + 1] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[n + 8 + 1]],
						0, secondX + 4, secondY + 10, 2, g);
			}
			secondY += 96;
		}

		int finalX = bracketX + 140;
		int finalY = bracketY + 96;
		for (int n = 0; n < 2; n += 2) {
			Sprite.drawFrame(3, 0, 0, finalX - 4, finalY - 10,
					2, g);
			if (lineup[12] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[12]], 0,
						finalX - 4, finalY - 10, 2, g);
			}
			Sprite.drawFrame(4, 0, 0, finalX + 4, finalY + 10,
					2, g);
			if (lineup[13] >= 0) {
				Sprite.drawFrame(2, 16 + lineupCards[lineup[13]], 0,
						finalX + 4, finalY + 10, 2, g);
			}
		}

		GameCanvas2.drawBottomBar(3, g);
		GameCanvas2.drawBottomBar(8, g);
	}

	// penalty shootout
	private static void startSeries(int unused, int wins0, int wins1, int pitch,
			int card0, int card1, boolean computer0, boolean computer1) {
		// Side 0 shoots first toward positive Y with 15 entities. Match scores start at 0 so that
		// the starting wins carry any earlier goals. roundCount and the wins are set after
		// startMatch, which only opens the loading screen.
		sideCard[0] = card0;
		sideCard[1] = card1;
		sideComputer[0] = computer0;
		sideComputer[1] = computer1;
		selectedIndex = 0;
		activeEntity = 0;
		sideTeam[0] = 1;
		sideTeam[1] = 0;
		startMatch(pitch, selectedIndex, activeEntity, sideCard[0],
				sideCard[1], sideTeam[0], sideTeam[1], sideFormation[0],
				sideFormation[1], 0, 0, sideComputer[0], sideComputer[1], true, 15, false,
				aiLevel);
		roundCount = 0;
		sideWins[0] = wins0;
		sideWins[1] = wins1;
	}

	/**
	 * Counts a kick and either sets up the next one or ends the series. Odd counts give the kick
	 * to side 1 and even counts to side 0, each attacking positive Y.
	 */
	private static void nextPenaltyRound() {
		int parity = ++roundCount & 1;
		// The series continues before 10 kicks, after 10 only at odd counts, and always while
		// tied: 3:3 after 10 goes on, while 4:3 after 12 ends it.
		if (roundCount != 10 && (roundCount <= 10 || parity != 0) || sideWins[0] == sideWins[1]) {
			sideTeam[0] = parity == 0 ? 1 : 0;
			sideTeam[1] = parity == 1 ? 1 : 0;
			selectedIndex = parity == 0 ? 0 : 1;
			setShootoutPhase(0);
			return;
		}
		// Penalty wins become the final score; in bracket mode a human beating a computer earns a
		// badge.
		sideScore[0] += sideWins[0];
		sideScore[1] += sideWins[1];
		if (gameMode == 1 && (sideScore[0] > sideScore[1] && !sideComputer[0] && sideComputer[1]
				|| sideScore[0] < sideScore[1] && sideComputer[0] && !sideComputer[1])) {
			GameCanvas2.awardBadge(6, 16777216);
		}
		stackDepth = 0;
		pushState(7);
		saveSlot();
		GameCanvas2.playMusic();
	}

	/**
	 * Enters a series step and sets the matching subMode directly, without setSubMode's player
	 * selection.
	 */
	private static void setShootoutPhase(int phase) {
		shootoutPhase = phase;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		switch (shootoutPhase) {
		case 0: {
			resetField(false);
			// only the shooter and the keeper stay on the field
			for (int j = 0; j < 10; j++) {
				// The other eight players go 448 pixels off the field as fixed kind 3 entities, so
				// they do not collide with each other and drawPitch skips them.
				if (j != 0 && j != 5) {
					posX[j] = -458752;
					posY[j] = -458752;
					kind[j] = 3;
					mass[j] = 100;
				}
			}
			int spacing = 38229;
			int shooter = selectedIndex * 5;
			// The shooter stands at the centre spot and the ball 75 pixels ahead of it toward
			// positive Y; the keeper touches the positive-Y end wall.
			posX[shooter] = 0;
			posY[shooter] = 0;
			int keeper = selectedIndex == 0 ? 5 : 0;
			posX[keeper] = 0;
			posY[keeper] = 229376 - radius[keeper];
			posX[14] = 0;
			posY[14] = spacing * 2;
			subMode = 1;
			activeEntity = selectedIndex * 5;
			break;
		}
		case 1:
			subMode = 1;
			activeEntity = selectedIndex * 5;
			break;
		case 2:
			subMode = 2;
			break;
		case 3:
			subMode = 3;
			GameCanvas2.playMusic();
			break;
		}
		updateHint();
		saveSlot();
	}

	/**
	 * One frame of a penalty series by phase. The shooter aims in phase 0, the keeper in phase 1,
	 * and both move together in phase 2.
	 */
	private static void updateSubState() {
		int current = activeEntity;
		switch (shootoutPhase) {
		case 0:
		case 1:
			// The keeper is limited to power 300 and may not aim strictly between 135 and 225
			// degrees, toward the shooter.
			if (shootoutPhase == 1 && power[current] >= 300) {
				power[current] = 300;
			}
			if (shootoutPhase == 1 && angle[current] > 135 && angle[current] < 225) {
				angle[current] = 225;
			}
			elapsedTicks++;
			if (sideComputer[selectedIndex]) {
				// Computer keeper: power 100..199 and a random move to either side, or a weak move
				// at 225 degrees. Computer shooter: full power at 7 degrees to either side of
				// straight.
				if (shootoutPhase == 1) {
					initialSpeed = 100 + randomInt(200) / 2;
				} else {
					initialSpeed = 600;
				}
				int aim;
				if (shootoutPhase == 1) {
					int choice;
					if ((choice = randomInt(3)) == 1) {
						aim = 225 + randomInt(45);
					} else if (choice == 2) {
						aim = 135 - randomInt(45);
					} else {
						aim = 225;
						initialSpeed = 100;
					}
				} else {
					if (randomInt(2) == 0) {
						// sine reads -7 as 353.
						aim = -7;
					} else {
						aim = 7;
					}
				}
				initialAngle = aim;
				angle[activeEntity] = aim;
				power[activeEntity] = initialSpeed;
				int shooter = activeEntity;
				int drag = friction[pitchId];
				launchSpeed[shooter] = (power[shooter] << 10) / mass[shooter] - (drag * 10045 >> 10);
				velX[shooter] = sine(angle[shooter]) * launchSpeed[shooter] >> 10;
				velY[shooter] = -(sine(angle[shooter] - 90) * launchSpeed[shooter]) >> 10;
				nextShootoutStep();
				break;
			}
			switch (pendingKey) {
			case 310:
				cameraOffsetX -= 10240;
				break;
			case 311:
				cameraOffsetY += 10240;
				break;
			case 312:
				cameraOffsetY -= 10240;
				break;
			case 313:
				cameraOffsetX += 10240;
				break;
			case 700:
				launchEntity(current);
				nextShootoutStep();
				pendingKey = 0;
				break;
			case 701:
				raisePower(current);
				if (shootoutPhase == 1 && power[current] >= 300) {
					power[current] = 300;
				}
				break;
			case 702:
				lowerPower(current);
				break;
			case 703:
				turnLeft(current);
				// Turning into the keeper's forbidden band jumps across it to 135 or 225. Turning
				// past 90 or 270 wraps to the other end of the range: left from 92 by 5 gives 270.
				if (shootoutPhase == 1) {
					if (angle[current] > 135 && angle[current] < 225) {
						angle[current] = 135;
						break;
					}
					if (angle[current] < 90) {
						angle[current] = 270;
					}
				}
				break;
			case 704:
				turnRight(current);
				if (shootoutPhase == 1) {
					if (angle[current] > 135 && angle[current] < 225) {
						angle[current] = 225;
						break;
					}
					if (angle[current] > 270) {
						angle[current] = 90;
					}
				}
				break;
			// 707 does nothing in a penalty series.
			case 707:
				pendingKey = 0;
				break;
			}
			if (pendingKey != 703 && pendingKey != 704) {
				turnRate = 1;
			}
			if (pendingKey != 701 && pendingKey != 702) {
				accelRate = 10;
			}
			updateCamera();
			break;
		case 2: {
			elapsedTicks++;
			updatePhysics();
			boolean moving = false;
			for (int k = 0; k < entityCount; k++) {
				if (velX[k] != 0 || velY[k] != 0) {
					moving = true;
					break;
				}
			}
			// The step ends when everything rests or the ball is in a goal.
			if (!moving || mass[14] == 100) {
				nextShootoutStep();
			}
			updateCamera();
			break;
		}
		case 3:
			switch (pendingKey) {
			case 700:
			case 707:
				nextShootoutStep();
				pendingKey = 0;
				break;
			}
			updateCamera();
			break;
		}
		scrollMessage();
	}

	/**
	 * Moves the series on: after the shot the other side's keeper aims, then both move. A ball
	 * fixed in the positive-Y goal then shows the goal screen; any other outcome goes to the next
	 * kick.
	 */
	private static void nextShootoutStep() {
		switch (shootoutPhase) {
		case 0:
			if (++selectedIndex >= 2) {
				selectedIndex = 0;
			}
			setShootoutPhase(1);
			return;
		case 1:
			setShootoutPhase(2);
			return;
		case 2:
			if (mass[14] == 100 && posY[14] > 0) {
				setShootoutPhase(3);
				return;
			}
			nextPenaltyRound();
			return;
		case 3:
			nextPenaltyRound();
			break;
		}
	}

	/**
	 * Chooses the ticker text for the phase; hints for a human side appear only when
	 * GameCanvas2.hintsOn is set.
	 */
	private static void updateHint() {
		switch (state) {
		case 0:
			switch (subMode) {
			case 0:
				if (!sideComputer[selectedIndex] && GameCanvas2.hintsOn) {
					setMessage(74, "", -1);
					break;
				}
				clearMessage();
				break;
			case 1:
				if (!sideComputer[selectedIndex] && GameCanvas2.hintsOn) {
					setMessage(75, "", -1);
					break;
				}
				clearMessage();
				break;
			case 2:
				setMessage(76, "", -1);
				break;
			case 3:
				setMessage(77, "", -1);
				break;
			case 4:
				clearMessage();
				break;
			case 5:
				clearMessage();
				break;
			}
			break;
		case 10:
			switch (shootoutPhase) {
			case 0:
				if (!sideComputer[selectedIndex] && GameCanvas2.hintsOn) {
					setMessage(75, "", -1);
					return;
				}
				clearMessage();
				return;
			case 1:
				if (!sideComputer[selectedIndex] && GameCanvas2.hintsOn) {
					setMessage(75, "", -1);
					return;
				}
				clearMessage();
				return;
			case 2:
				setMessage(76, "", -1);
				return;
			case 3:
				setMessage(77, "", -1);
				break;
			}
			break;
		}
	}

	private static void clearMessage() {
		messageText = null;
		messageId = -1;
		messageIcon = -1;
		messageWidth = 0;
		messageScroll = 0;
	}

	/**
	 * An empty string becomes null, so only the text entry id is drawn. The width sets how far the
	 * ticker scrolls before it wraps.
	 */
	private static void setMessage(int id, String text, int icon) {
		messageText = text;
		messageId = id;
		messageIcon = -1;
		if (messageText.compareTo("") == 0) {
			messageText = null;
		}
		messageWidth = GameCanvas2.measureLabel(messageId, messageText, GameCanvas2.textColors[0])
				+ (messageIcon >= 0 ? Sprite.widths[0][messageIcon] : 0);
	}

	/**
	 * Moves the ticker left by scrollSpeed, and once it is fully off to the left it restarts at
	 * the right edge; a width of 300 wraps after reaching -300.
	 */
	private static void scrollMessage() {
		if ((messageScroll -= scrollSpeed) <= -messageWidth) {
			messageScroll = 208;
		}
	}

	/**
	 * Adds a particle from pixel values, storing them times 1024; it is ignored when all 30 slots
	 * are in use.
	 */
	private static void spawnParticle(int sprite, int x, int y, int speedX, int speedY) {
		if (particleCount >= 30) {
			return;
		}
		particleKind[particleCount] = sprite;
		particleFrame[particleCount] = 0;
		particleX[particleCount] = x << 10;
		particleY[particleCount] = y << 10;
		particleVx[particleCount] = speedX << 10;
		particleVy[particleCount] = speedY << 10;
		particleCount++;
	}

	private static void drawParticles(Graphics g2) {
		for (int i = 0; i < particleCount; i++) {
			Sprite.drawFrame(2, particleKind[i], particleFrame[i],
					particleX[i] >> 10, particleY[i] >> 10, 2,
					g2);
		}

	}

	private static void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			particleX[i] += particleVx[i];
			particleY[i] += particleVy[i];
		}

		// A particle past y 208, x 208 or x -104 pixels is replaced by the last one, and a new one
		// drops from y -208..-110. The particle moved into slot i is checked on the next frame.
		for (int i = 0; i < particleCount; i++) {
			if (particleY[i] > 212992 || particleX[i] > 212992
					|| particleX[i] < -106496) {
				// replace the particle that left the screen with the last one
				if (i != particleCount - 1) {
					particleKind[i] = particleKind[particleCount - 1];
					particleFrame[i] = particleFrame[particleCount - 1];
					particleX[i] = particleX[particleCount - 1];
					particleY[i] = particleY[particleCount - 1];
					particleVx[i] = particleVx[particleCount - 1];
					particleVy[i] = particleVy[particleCount - 1];
				}
				particleCount--;
				spawnParticle(47 + randomInt(8), randomInt(40) * 208
						/ 40, randomInt(20) * 208 / 40 - 208,
						randomInt(10) - 5, 5 + randomInt(20));
			}
		}

	}

	/**
	 * Returns 0..i-1: the remainder lies strictly between -i and i, and Math.abs folds it over. i
	 * must be positive, since 0 divides by zero.
	 */
	private static int randomInt(int i) {
		return Math.abs(random.nextInt() % i);
	}

	// sine of an angle in degrees, scaled by 1024
	private static final int sine(int k) {
		// Handles only one wrap, so k must lie in -360..719. sine(120) = table[60] = 887, and
		// sine(-90) = -1024.
		if (k < 0) {
			k += 360;
		} else if (k >= 360) {
			k -= 360;
		}
		if (k < 90) {
			return sineTable[k];
		}
		if (k < 180) {
			return sineTable[180 - k];
		}
		if (k < 270) {
			return -sineTable[k - 180];
		}
		return -sineTable[360 - k];
	}

	// fast approximation of sqrt(x * x + y * y)
	private static final int approxMagnitude(int x, int y) {
		// Takes 1967/2048 of the larger part plus 815/2048 of the smaller, about 0.96 and 0.40.
		// (3, 4) gives (7868 + 2445) >> 11 = 5, and (x, 0) reads about 4 percent low.
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		if (x - y > 0) {
			return 1967 * x + 815 * y >> 11;
		}
		return 1967 * y + 815 * x >> 11;
	}

	/**
	 * Copies the live game of the current mode into its snapshot. Match data is copied only on
	 * screens 0, 4, 7, 8 and 10, so other screens leave the last snapshot in place. Values are
	 * narrowed to byte or short, so they must fit those types.
	 */
	public static void saveSlot() {
		savedObstacles = obstaclesEnabled;
		savedSlotActive[gameMode] = slotInProgress[gameMode];
		switch (state) {
		case 0:
		case 4:
		case 7:
		case 8:
		case 10:
			savedState[gameMode] = (byte) state;
			savedElapsed[gameMode] = elapsedTicks;
			savedHalvesPlayed[gameMode] = (byte) halvesPlayed;
			savedIdleTicks[gameMode] = idleTicks;
			savedEntityCount[gameMode] = (byte) entityCount;
			savedActiveEntity[gameMode] = (byte) activeEntity;
			savedPitchId[gameMode] = (byte) pitchId;
			savedSide[gameMode] = (byte) selectedIndex;
			savedKickoffSide[gameMode] = (byte) kickoffSide;
			savedAimSkill[gameMode] = (byte) aimSkill;
			for (int i = 0; i < 19; i++) {
				savedPower[gameMode][i] = (short) power[i];
				savedKind[gameMode][i] = (byte) kind[i];
				savedPosX[gameMode][i] = posX[i];
				savedPosY[gameMode][i] = posY[i];
				savedSpeedMag[gameMode][i] = speedMag[i];
				savedVelX[gameMode][i] = velX[i];
				savedVelY[gameMode][i] = velY[i];
				savedLaunchSpeed[gameMode][i] = launchSpeed[i];
				savedRadius[gameMode][i] = radius[i];
				savedAngle[gameMode][i] = (short) angle[i];
				savedMass[gameMode][i] = (byte) mass[i];
				savedAnimState[gameMode][i] = (byte) animState[i];
				savedAnimFrame[gameMode][i] = (byte) animFrame[i];
			}
			for (int i = 0; i < 2; i++) {
				savedSideTeam[gameMode][i] = (byte) sideTeam[i];
				savedSideCard[gameMode][i] = (byte) sideCard[i];
				savedSideFormation[gameMode][i] = (byte) sideFormation[i];
				savedSideScore[gameMode][i] = (byte) sideScore[i];
				savedSideComputer[gameMode][i] = sideComputer[i];
				savedSideWins[gameMode][i] = (byte) sideWins[i];
			}
			savedSubMode[gameMode] = (byte) subMode;
			savedRoundCount[gameMode] = (byte) roundCount;
			savedShootoutPhase[gameMode] = (byte) shootoutPhase;
			savedPenaltyShootout[gameMode] = penaltyShootout;
			break;
		default:
			break;
		}
		// The bracket is copied only in mode 1.
		switch (gameMode) {
		case 1:
			for (int i = 0; i < 15; i++) {
				savedLineup[i] = (byte) lineup[i];
			}
			for (int i = 0; i < 8; i++) {
				savedLineupCards[i] = (byte) lineupCards[i];
				savedLineupComputer[i] = lineupComputer[i];
			}
			savedStage = (byte) stage;
			break;
		default:
			break;
		}
	}

	/**
	 * Writes all snapshots. The order of writes is the file format and must stay in step with
	 * load. Any exception ends the write silently.
	 */
	public static void save(DataOutputStream stream) {
		try {
			stream.writeBoolean(savedObstacles);
			stream.writeBoolean(showHud);
			stream.writeInt(aiLevel);
			stream.write(savedState);
			stream.write(savedHalvesPlayed);
			stream.write(savedEntityCount);
			stream.write(savedActiveEntity);
			stream.write(savedPitchId);
			stream.write(savedSide);
			stream.write(savedKickoffSide);
			stream.write(savedAimSkill);
			stream.write(savedSubMode);
			stream.write(savedRoundCount);
			stream.write(savedShootoutPhase);
			// One block per game mode.
			for (int i = 0; i < 3; i++) {
				stream.writeBoolean(savedSlotActive[i]);
				stream.writeInt(savedElapsed[i]);
				stream.writeInt(savedIdleTicks[i]);
				stream.write(savedKind[i]);
				stream.write(savedAnimState[i]);
				stream.write(savedAnimFrame[i]);
				stream.write(savedMass[i]);
				for (int j = 0; j < 19; j++) {
					stream.writeShort(savedPower[i][j]);
					stream.writeInt(savedPosX[i][j]);
					stream.writeInt(savedPosY[i][j]);
					stream.writeInt(savedSpeedMag[i][j]);
					stream.writeInt(savedVelX[i][j]);
					stream.writeInt(savedVelY[i][j]);
					stream.writeInt(savedLaunchSpeed[i][j]);
					stream.writeInt(savedRadius[i][j]);
					stream.writeShort(savedAngle[i][j]);
				}

				stream.write(savedSideTeam[i]);
				stream.write(savedSideCard[i]);
				stream.write(savedSideFormation[i]);
				stream.write(savedSideScore[i]);
				stream.write(savedSideWins[i]);
				for (int j = 0; j < 2; j++) {
					stream.writeBoolean(savedSideComputer[i][j]);
				}

				stream.writeBoolean(savedPenaltyShootout[i]);
			}

			stream.write(savedLineup);
			stream.write(savedLineupCards);
			for (int i = 0; i < 8; i++) {
				stream.writeBoolean(savedLineupComputer[i]);
			}

			stream.writeByte(savedStage);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads the snapshots in the order save wrote them, and also restores obstaclesEnabled,
	 * showHud, aiLevel and each mode's in-progress flag. No game is resumed until resumeMode runs.
	 * An exception stops reading silently, leaving later fields as they were.
	 */
	public static void load(DataInputStream stream) {
		try {
			obstaclesEnabled = savedObstacles = stream.readBoolean();
			showHud = stream.readBoolean();
			aiLevel = stream.readInt();
			stream.read(savedState);
			stream.read(savedHalvesPlayed);
			stream.read(savedEntityCount);
			stream.read(savedActiveEntity);
			stream.read(savedPitchId);
			stream.read(savedSide);
			stream.read(savedKickoffSide);
			stream.read(savedAimSkill);
			stream.read(savedSubMode);
			stream.read(savedRoundCount);
			stream.read(savedShootoutPhase);
			for (int i = 0; i < 3; i++) {
				savedSlotActive[i] = stream.readBoolean();
				slotInProgress[i] = savedSlotActive[i];
				savedElapsed[i] = stream.readInt();
				savedIdleTicks[i] = stream.readInt();
				stream.read(savedKind[i]);
				stream.read(savedAnimState[i]);
				stream.read(savedAnimFrame[i]);
				stream.read(savedMass[i]);
				for (int j = 0; j < 19; j++) {
					savedPower[i][j] = stream.readShort();
					savedPosX[i][j] = stream.readInt();
					savedPosY[i][j] = stream.readInt();
					savedSpeedMag[i][j] = stream.readInt();
					savedVelX[i][j] = stream.readInt();
					savedVelY[i][j] = stream.readInt();
					savedLaunchSpeed[i][j] = stream.readInt();
					savedRadius[i][j] = stream.readInt();
					savedAngle[i][j] = stream.readShort();
				}

				stream.read(savedSideTeam[i]);
				stream.read(savedSideCard[i]);
				stream.read(savedSideFormation[i]);
				stream.read(savedSideScore[i]);
				stream.read(savedSideWins[i]);
				for (int j = 0; j < 2; j++) {
					savedSideComputer[i][j] = stream.readBoolean();
				}

				savedPenaltyShootout[i] = stream.readBoolean();
			}

			stream.read(savedLineup);
			stream.read(savedLineupCards);
			for (int i = 0; i < 8; i++) {
				savedLineupComputer[i] = stream.readBoolean();
			}

			savedStage = stream.readByte();
			return;
		} catch (Exception e) {
			return;
		}
	}
}
