/*
 * Runs every menu, overlay and HUD around the gameplay as one state machine. screenState picks the
 * screen; subState and subRow pick sub-pages; the canvas's own game.screenState decides whether
 * play is paused. The canvas calls update for in-play checks, tick for timers, loading steps and
 * timed transitions, handleInput for the TouchInput presses of the current state, and render to
 * draw it, and all of these read and write the same fields. Images load in the constructor and
 * during the loading-bar state, while text files are read through TextReader when a screen first
 * needs them and set to null when it closes. pushState records where to come back to before
 * opening the purchase screen, and that screen's subState 9 and 10 handlers restore the record.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the canvas and camera passed in. Most state changes also touch game.screenState,
 * game.level and game.saveData, so this class and GameCanvas must agree on what those values mean.
 */
public final class GameScreen {
	GameCanvas game;
	private Camera camera;
	private Layout layout;
	private Image[] uiImages;
	private Image[] pictureIcons;
	private Image[] uiTextImages;
	private Image[] skillImages;
	private Image[] loadingImages;
	private Image[] menuNumImages;
	/**
	 * Width and height of one digit cell in each menuNumImages strip, indexed the same way as the
	 * strips. drawNumber clips to that cell and shifts the strip so the wanted digit shows
	 * through.
	 */
	private int[][] menuNumImagesXY = { { 9, 9 }, { 8, 9 }, { 8, 8 }, { 7, 10 }, { 7, 7 } };
	/**
	 * Selects the branch in update, tick, handleInput and render. The code uses: -2 logo, -1
	 * loading bar, 0 in play, 1 stats of sprite 41, 2 backpack, 3 dialogue, 4 purchase list, 5
	 * main menu, 7 shop, 8 level-up, 9 skills, 10 pause menu, 11 category menu, 12 title, 13
	 * prologue and level loader, 14 scripted wait, 15 and 16 paged text, 17 volume, 20 status, 22
	 * save notice, 23 timed event, 24 sound question, 25 stage select.
	 */
	int screenState;
	Image[] logoImages;
	int logoTimer;
	private int slotCursor;
	/**
	 * Per-row count picked in the shop (state 7), parallel to selectIds and selectPrices; tick
	 * sums it into totalCost every frame. It is created when the pause menu opens the shop and set
	 * to null when the shop is left.
	 */
	private int[] buyCounts;
	private int[] selectIds;
	/**
	 * Item kinds offered in the shop. The pause menu assigns this array itself, not a copy, to
	 * selectIds, with basePrices as the matching prices.
	 */
	private int[] selectableIds = { 0, 1 };
	private int[] selectPrices;
	private int[] basePrices = { 20, 20 };
	/**
	 * Sell price per item kind, read in the backpack as unitCosts[itemSlots[slotCursor]]. A kind
	 * priced 0 cannot be sold, and confirming its sale shows subState 13 instead.
	 */
	private int[] unitCosts = { 4, 4, 0, 0 };
	/**
	 * Reused: in the backpack it is the number of units to sell, and in the shop tick it is
	 * recomputed every frame from buyCounts.
	 */
	private int quantity;
	/**
	 * Money the pending sale earns or the pending purchase costs. The shop header draws
	 * scoreBoard[2] minus this, so it shows what would remain.
	 */
	private int totalCost;
	/**
	 * Frames a quantity key has been held, capped at 20. Above 10 the change repeats every frame,
	 * and the counter returns to 0 on any frame where neither key is held.
	 */
	private int holdCounter = 0;
	/**
	 * Potions restore healFactor tenths of the maximum, so 3 gives 30%: a maximum of 500 heals
	 * 150.
	 */
	int healFactor = 3;
	/**
	 * Backpack slots holding item kinds, with -1 for empty. refreshItemSlots and compactSlots keep
	 * used slots at the front, and render shows only the first two.
	 */
	int[] itemSlots;
	private int selectedKind;
	/**
	 * Frame counter wrapped at 300 in the backpack and shop ticks; cursor moves reset it.
	 */
	private int animTick;
	/**
	 * Index of the first visible row in the shop and stage lists. The cursor minus scrollTop gives
	 * the highlighted screen row.
	 */
	int scrollTop;
	int[] statValues = { 0, 0, 0, 0 };
	int pendingKind;
	int scrollPhase;
	/**
	 * Camera x stored on the first frame that scrollPhase 1 runs; -1 means nothing has been stored
	 * yet.
	 */
	private int savedCameraX = -1;
	int waitPhase;
	private int waitTimer = 0;
	/**
	 * Dialogue box as x, y, width, height, border colour and fill colour. Width minus 8 is the
	 * text width used by both countLines and render, so the counted lines and the drawn lines
	 * agree.
	 */
	private int[] dialogBox = { 5, 90, 118, 64, 11052187, 3947067 };
	private int textIndex;
	int dialogueIndex;
	private int pageHoldTimer;
	private boolean textDone = false;
	/**
	 * Bottom y for the soft-key labels drawn by drawButtons and by the purchase list.
	 */
	private int menuY = 158;
	/**
	 * Per-entry counters raised on each level-up in update: entry 4 by 10, the others by 20.
	 */
	int[] slotCounts = { 0, 0, 0, 0, 0 };
	/**
	 * Row 0 holds three bonuses added to params 0, 3 and 4 of sprite 41 on a weapon level-up. Row
	 * 1 holds four bonuses for a hero level-up: one to stats 6 and 5, one to stats 8 and 7, and
	 * one each to params 0 and 1.
	 */
	private int[][] levelUpBonuses = { { 3, 1, 1 }, { 8, 6, 2, 2 } };
	/**
	 * Current page of the credits or help text.
	 */
	private int pageIndex;
	/**
	 * Help pages read from /read/helpstr.txt when help opens and set to null when it closes.
	 */
	private String[][] helpText;
	private String[][] creditsText = {
			{ "\u6e38\u620f\u540d\u79f0\uff1a", "\u82f1\u96c4\u4f20\u5947-\u8840\u6218\u5b64\u5c9b",
					"\u516c\u53f8\u540d\u79f0\uff1a", " \u793a\u4f8b\u516c\u53f8", "\u5ba2\u670d\u7535\u8bdd\uff1a" },
			{ "000-00000000", "\u5ba2\u670dE-MAIL\uff1a", " service@support.example", "\u7248\u672c\u53f7\uff1a1.0.0" } };
	private String[] statLabels;
	private String[] pauseMenuItems;
	private String[] itemActions;
	private String[] skillDescs;
	/**
	 * Character whose width sets charWidth. All wrapping here assumes every character is this
	 * wide.
	 */
	private char sampleChar;
	private String[] saveLabels;
	private String[] buttonLabels;
	String[] storyMessages;
	private String[] loadingTexts;
	private String[] prologueText;
	int loadingTextIndex;
	String[][] dialogues;
	private String[] purchaseMessages;
	String[] propNames;
	private String[] propDescs;
	private String[] useMessages;
	private String[] hintText;
	private String[] goldHint;
	private String[] mainMenu;
	private String[] statPrefixes;
	private String[] levelTexts;
	/**
	 * Text shown by the in-play HUD while messageTimer is above zero.
	 */
	String lastMessage;
	private String[] controlHints;
	private int charWidth;
	private int lineHeight;
	/**
	 * Frames left for lastMessage; update counts it down in state 0.
	 */
	int messageTimer;
	/**
	 * Number of wrapped lines in the current dialogue text, used to decide when paging moves on to
	 * the next text.
	 */
	private int lineCount;
	/**
	 * Line the dialogue box starts drawing from; each confirm press adds 3.
	 */
	private int scrollOffset;
	/**
	 * Loading bar as x, y, width, height, outer outline colour, inner outline colour and fill
	 * colour.
	 */
	private int[] progressBar;
	/**
	 * Highest stage the stage-list cursor may reach.
	 */
	short maxStage;
	/**
	 * Main menu entry shown between the arrows; it runs from 0 to menuMax and wraps at both ends.
	 */
	private int menuIndex;
	private int menuMax;
	/**
	 * Set to 1 when Continue is chosen; the loader then restores loadingTextIndex from
	 * saveData[1].
	 */
	byte transitionKind;
	/**
	 * Where help and volume return to: 0 the main menu, 1 the pause menu.
	 */
	private int returnTarget;
	/**
	 * Prologue timer in state 13. Once it reaches loadingTarget, the level loader takes over.
	 */
	private int loadingProgress;
	private int loadingTarget;
	/**
	 * Loading-bar percent in state -1, raised by 5 per tick. The values 20, 35 and 105 trigger
	 * steps.
	 */
	private int loadPercent;
	/**
	 * Title sequence step: 0 before the prompt, 1 while it shows, 2 after the key press, which
	 * tick turns into the main menu.
	 */
	private int titlePhase;
	/**
	 * Volume from 0 to 3, drawn as up to three lit bars.
	 */
	int volumeLevel;
	/**
	 * Sub-page of the current screenState; each state gives these values its own meaning.
	 */
	int subState;
	int subRow;
	int frameCounter;
	/**
	 * Cycles 0 to 4 on each tick and each update call. Tests such as below 3 pick the visible half
	 * of every blink.
	 */
	byte blinkPhase;
	byte stepCounter;
	private int[] colors;
	/**
	 * HUD bar rectangles as x, y, width, height. A fill's width is scaled from the width entry.
	 */
	private int[] hpBarRect;
	private int[] mpBarRect;
	private int[] powerBarRect;
	/**
	 * HUD colours: health fill, magic fill, power fill, and the outline drawn behind each bar.
	 */
	private int[] barColors;
	int pauseMenuCursor;
	private int menuCursor;
	private int[] menuPanelRect;
	/**
	 * Pause menu layout: row count, row pitch, x, top y, width, height, normal colour, highlighted
	 * colour. The row count also caps pauseMenuCursor.
	 */
	private int[] menuLayout;
	/**
	 * Same layout as menuLayout, used for the five-row category menu (state 11).
	 */
	private int[] characterMenuLayout;
	private int[] textOffsets;
	/**
	 * Status screen layout: [1] is the row pitch, [2] the x and [3] the top y. The weapon stats
	 * screen reuses [1] as its pitch.
	 */
	private int[] statLayout;
	private int slideX;
	private int slideLimit;
	/**
	 * Level-up panel as x, y, width, height and three layer colours for drawFrame.
	 */
	private int[] levelUpBox;
	int eventPhase;
	int eventTimer;
	/**
	 * Purchase progress watched by tick in state 4. The tick itself sets only 0 (idle) and 1 (form
	 * shown), and it acts on 2 and 3 when they appear.
	 */
	short purchaseState;
	/**
	 * For each purchase item, two numbers compared by the purchase and stage-select handlers, [0]
	 * against [1]. Render shows one message when [0] is above 0 and another otherwise.
	 */
	short[][] purchaseStatus;
	/**
	 * Row selected in the purchase list and the item sent to SmsPurchaseForm; it indexes
	 * purchaseItems and purchaseCodes.
	 */
	int purchaseIndex;
	/**
	 * Screen record written by pushState and by the pause menu, and read when the purchase screen
	 * returns.
	 */
	int savedScreen;
	int savedScreenState;
	private int savedSubMode;
	private int savedSubRow;
	int spareCounter;
	boolean hasPending;
	private String[] smsMessages;
	private String[][] purchaseItems;
	private String[] purchaseResults;
	private String[] purchaseCodes;
	private String smsPort;
	private String smsSubCode;
	private String smsSpCode;
	private int smsCount;
	private String purchaseCode;
	private String purchaseName;
	private String purchaseDesc;
	private String serviceNumber;
	int optionFlag;
	/**
	 * Colours for drawBevel, which reads frameColors[0] by index for as many layers as frameColors
	 * has rows.
	 */
	private int[][] frameColors;
	private String[] categoryNames;
	private int[] bgColors;
	private int[] cursorColors;
	private String[] titleTexts;
	/**
	 * Scratch values of drawNumber: the digit count and the power of ten that ended the count.
	 */
	private int digitLength;
	private int digitPower;
	// Touch state that TouchInput.touchAt sets.
	int selection;
	int anchor;
	int cursor;
	boolean menuOpen;
	boolean locked;

	/**
	 * Fills the string tables and layout arrays, loads both logo images and the title images, sets
	 * up the item slots and measures the font. charWidth and lineHeight must be set before any
	 * wrapping call, because those calls divide by charWidth.
	 */
	public GameScreen(GameCanvas gameCanvas, Camera camera) {
		String[] equipLabels = { "(\u5df2\u88c5\u5907)", "(\u672a\u8d2d\u4e70)" };
		statLabels = new String[] { "\u8840: ", "\u6280: ", "\u653b: ", "\u9632: " };
		pauseMenuItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u5c0f\u5730\u56fe",
				"\u968f\u8eab\u5546\u5e97", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
		String[] bonusLabels = { "\u653b\u51fb +", "\u9632\u5fa1 +", "\u66b4\u51fb +", "\u81f4\u547d\u4e00\u51fb +",
				"\u653b\u51fb\u901f\u5ea6 +", "\u7b49\u7ea7 " };
		itemActions = new String[] { "\u4f7f\u7528", "\u5356\u51fa" };
		skillDescs = new String[] {
				"\u5411\u524d\u65b9\u4e00\u5b9a\u8ddd\u79bb\u523a\u51fa,\u5177\u6709\u6781\u5f3a\u7684\u7a7f\u900f\u529b",
				"\u5411\u524d\u4e00\u5b9a\u8ddd\u79bb\u98de\u51fa\u4e00\u53ea\u767d\u864e",
				"\u539f\u5730\u5de6\u53f3\u5206\u65a9\uff0c\u5e76\u6ed1\u52a8\u6301\u7eed\u653b\u51fb",
				"\u5411\u524d\u91ca\u653e\u51fa\u591a\u53ea\u767d\u864e", "\u6d88\u8017\u6280\u529b10",
				"\u6d88\u8017\u6280\u529b20", "\u6d88\u8017\u6280\u529b30", "\u6d88\u8017\u6280\u529b50" };
		sampleChar = '\u6211';
		saveLabels = new String[] { "\u662f\u5426\u6e05\u7a7a\u8bb0\u5f55", "\u662f", "\u5426",
				"\u6e38\u620f\u4fdd\u5b58\u4e2d..." };
		buttonLabels = new String[] { "\u786e\u5b9a", "\u8fd4\u56de", "\u70b9\u64ad", "\u660e\u7ec6", "\u9886\u53d6",
				"\u5df2\u9886\u53d6" };
		storyMessages = new String[] { "\u9b54\u529b\u4e0d\u8db3",
				"\u6b63\u4e49\u6700\u7ec8\u6218\u80dc\u4e86\u90aa\u6076\uff0c\u800c\u90aa\u6076\u5fc5\u5c06\u8986\u706d\uff0c\u4f5c\u4e3a\u82f1\u96c4\uff0c\u54ea\u91cc\u6709\u9b3c\u5b50\uff0c\u54ea\u91cc\u5c31\u80fd\u770b\u5230\u4ed6\u4eec\u7684\u8eab\u5f71\uff0c\u9648\u632f\u56fd\u7684\u4e0b\u4e00\u4e2a\u76ee\u6807\u4f1a\u662f\u54ea\uff1f\u66f4\u591a\u7cbe\u5f69\uff0c\u656c\u8bf7\u5173\u6ce8\u82f1\u96c4\u4f20\u5947\u4e8c",
				"\u6e38\u620f\u5df2\u901a\u5173\uff0c\u611f\u8c22\u60a8\u7684\u53c2\u4e0e" };
		loadingTextIndex = 0;
		purchaseMessages = new String[] { "", "\u8d2d\u4e70\u6210\u529f\uff0c\u5df2\u653e\u5165\u80cc\u5305",
				"\u91d1\u5e01\u4e0d\u8db3\u65e0\u6cd5\u8d2d\u4e70",
				"\u91d1\u5e01\u4e0d\u8db3\u65e0\u6cd5\u8d2d\u4e70\uff0c\u7b49\u6512\u591f\u4e86\u518d\u6765\u5427",
				"\u8be5\u7269\u54c1\u4e0d\u80fd\u8d29\u5356",
				"\u8fd9\u91cc\u53ea\u80fd\u4f7f\u7528\u6c14\u538b\u5e73\u8861\u670d" };
		useMessages = new String[] { "\u4f7f\u7528\u4e86\u751f\u547d\u836f\u6c34\uff0c\u5f53\u524d\u8840\u91cf",
				"\u4f7f\u7528\u4e86\u9b54\u529b\u836f\u6c34\uff0c\u5f53\u524d\u9b54\u6cd5", "", "",
				"\u8840\u91cf\u5df2\u6ee1", "\u9b54\u6cd5\u5df2\u6ee1", "", "\u91d1\u5e01", "\u5356\u51fa\u6570\u91cf",
				"\u7269\u54c1\u5df2\u6210\u529f\u5356\u51fa", "\u8be5\u7269\u54c1\u4e0d\u80fd\u5356", "", "",
				"\u9053\u5177\u5df2\u5356\u51fa\u83b7\u5f97\u91d1\u5e01\u6570\u91cf" };
		hintText = new String[] {
				"\u51fb\u6253\u6273\u624b\u5f00\u5173\uff0c\u6253\u5f00\u3001\u5173\u95ed\u7535\u7f51\u673a\u5173" };
		goldHint = new String[] {
				"\u91d1\u5e01\u4e0d\u8db3\uff0c\u53ef\u4ee5\u9002\u5f53\u5356\u6389\u4e00\u4e9b\u7269\u54c1\u83b7\u5f97\u91d1\u5e01" };
		mainMenu = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e",
				"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
		statPrefixes = new String[] { "\u653b\u51fb\u529b: ", "\u66b4\u51fb: ", "\u81f4\u547d\u4e00\u51fb: ",
				"\u653b\u51fb\u901f\u5ea6: ", "%" };
		levelTexts = new String[] { "\u8bf7\u9009\u62e9\u5173\u5361", "\u7b2c", "\u5173" };
		controlHints = new String[] { "\u6309\u2463\u952e\u5411\u5de6\u79fb\u52a8",
				"\u6309\u2465\u952e\u5411\u53f3\u79fb\u52a8", "\u6309\u2460\u952e\u5411\u5de6\u8df3\u8dc3",
				"\u6309\u2462\u952e\u5411\u53f3\u8df3\u8dc3", "\u6309\u2461\u952e\u5411\u4e0a\u8df3",
				"\u6309\u2464\u952e\u653b\u51fb", "\u6309\u2466\u952e\u91ca\u653e\u6280\u80fd\u653b\u51fb",
				"\u6309\u2468\u952e\u91ca\u653e\u6280\u80fd\u653b\u51fb",
				"\u6309*\u952e\u91ca\u653e\u6280\u80fd\u653b\u51fb",
				"\u6309#\u952e\u91ca\u653e\u6280\u80fd\u653b\u51fb",
				"\u518d\u6309\u2461\u952e\u5411\u4e0a\u4e8c\u6b21\u8df3",
				"\u6309\u2467\u952e\u91ca\u653e\u6280\u80fd\u653b\u51fb" };
		messageTimer = 0;
		progressBar = new int[] { 24, 125, 80, 18, 9406590, 5657161, 16742164 };
		loadingProgress = 0;
		loadingTarget = 500;
		frameCounter = 0;
		colors = new int[] { 16712708, 5447991, 8299951, 15070974, 15261644, 16774874, 5129790 };
		int[] menuOffsets = { 24, 40, 72, 88, 56 };
		hpBarRect = new int[] { 35, 2, 58, 6 };
		mpBarRect = new int[] { 35, 9, 58, 6 };
		powerBarRect = new int[] { 35, 17, 58, 2 };
		barColors = new int[] { 16646146, 14313, 15385925, 4081211 };
		menuPanelRect = new int[] { 0, 0, 128, 160 };
		menuLayout = new int[] { 6, 26, 24, 4, 80, 23, 9867130, 13683907 };
		characterMenuLayout = new int[] { 5, 26, 17, 10, 94, 23, 9867130, 13683907 };
		textOffsets = new int[] { 5, 70 };
		statLayout = new int[] { 4, 20, 10, 44 };
		slideLimit = 400;
		levelUpBox = new int[] { 10, 10, 108, 140, 15041071, 16310386, 5854286 };
		int[] iconPositions = { 120, 166, 122, 147, 171, 196 };
		new Random();
		purchaseStatus = new short[][] { { 0, 1, 3 }, { 0, 1, 3 }, { 0, 1, 3 }, { 0, 1, 3 }, { 0, 1, 3 },
				{ 0, 1, 3 } };
		spareCounter = 0;
		hasPending = false;
		smsMessages = new String[] { "", "", "", "", "", "\u8be5\u77ed\u4fe1\u529f\u80fd\u5df2\u8d2d\u4e70",
				"\u77ed\u4fe1\u529f\u80fd\u672a\u5f00\u542f" };
		purchaseItems = new String[][] { { "\u53cc\u500d\u7ecf\u9a8c",
				"\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u6740\u602a\u65f6\u5c31\u80fd\u83b7\u5f97\u53cc\u500d\u7684\u7ecf\u9a8c\u3002" },
				{ "\u63d0\u9ad8\u8840\u4e0a\u9650",
						"\u662f\u5426\u611f\u89c9\u81ea\u5df1\u7684\u8840\u91cf\u603b\u662f\u4e0d\u591f\u7528\uff0c\u6253\u7740\u6253\u7740\u5c31\u6302\u6389\u4e86\uff1f\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5c31\u53ef\u4ee5\u4e00\u6b21\u6027\u589e\u52a0300\u8840\u91cf\u4e0a\u9650\u3002" },
				{ "\u63d0\u9ad8\u6280\u529b\u4e0a\u9650",
						"\u60f3\u8981\u63d0\u5347\u8fde\u7eed\u4f7f\u7528\u6280\u529b\u6740\u654c\u7684\u5feb\u611f\uff0c\u4e0d\u59a8\u8bd5\u8bd5\u63d0\u5347\u4e00\u4e0b\u6280\u529b\u7684\u4e0a\u9650\u3002\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5c31\u53ef\u4ee5\u4e00\u6b21\u6027\u589e\u52a0300\u6280\u529b\u503c\u3002" },
				{ "4\u4e07\u91d1\u5e01",
						"\u4eba\u5728\u9053\u4e0a\u8d70\uff0c\u7f3a\u5565\u90fd\u884c\uff0c\u5c31\u662f\u4e0d\u80fd\u7f3a\u94b1\u3002\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5c31\u53ef\u4ee5\u83b7\u5f974\u4e07\u91d1\u5e01\u3002" },
				{ "\u539f\u5730\u590d\u6d3b",
						"\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5c31\u53ef\u4ee5\u539f\u5730\u6ee1\u8840\u6ee1\u9b54\u590d\u6d3b\u3002" },
				{ "\u6b63\u7248\u9a8c\u8bc1",
						"\u6e38\u620f\u4f53\u9a8c\u7ed3\u675f\uff0c\u8bf7\u8d2d\u4e70\u6b63\u7248\u9a8c\u8bc1\uff0c\u60a8\u53ea\u9700\u8981\u652f\u4ed82\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5c31\u53ef\u4ee5\u6c38\u4e45\u5f00\u542f\u540e\u7eed\u5168\u90e8\u5173\u5361\uff0c\u4f53\u9a8c\u5c9b\u5c7f\u6740\u654c\uff0c\u5b88\u571f\u4e3a\u56fd\u7684\u6210\u5c31\uff0c\u611f\u8c22\u60a8\u5bf9\u6b63\u7248\u4e8b\u4e1a\u7684\u652f\u6301\u3002" } };
		purchaseResults = new String[] { "\u4e3b\u89d2\u5df2\u539f\u5730\u6ee1\u8840\u6ee1\u9b54\u590d\u6d3b",
				"\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u5267\u60c5\u548c\u5173\u5361\u5df2\u5f00\u542f\uff0c\u53ef\u4ee5\u7ee7\u7eed\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb",
				"\u539f\u5730\u6ee1\u8840\u6ee1\u9b54\u590d\u6d3b",
				"\u6e38\u620f\u4f53\u9a8c\u7ed3\u675f\uff0c\u8d2d\u4e70\u6b63\u7248\u9a8c\u8bc1\uff0c\u6c38\u4e45\u5f00\u542f\u540e\u7eed\u5168\u90e8\u5173\u5361" };
		purchaseCodes = new String[] { "01", "02", "03", "04", "05", "06" };
		smsPort = "168";
		smsSubCode = "001";
		smsSpCode = "302";
		smsCount = 2;
		serviceNumber = "000-00000000";
		optionFlag = 1;
		frameColors = new int[][] { { 3944985, 12365710, 16179149 }, new int[0] };
		categoryNames = new String[] { "\u5c5e\u6027", "\u6b66\u5668", "\u6280\u80fd", "\u7269\u54c1", "\u5546\u5e97" };
		bgColors = new int[] { 1844224, 8088892 };
		cursorColors = new int[] { 16774107, 3876608 };
		titleTexts = new String[] { "\u5546\u5e97", "\u97f3\u4e50\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e" };
		digitLength = 1;
		digitPower = 1;
		this.game = gameCanvas;
		this.camera = camera;
		new Resources();
		this.layout = new Layout();
		// Starts on the logo screen; tick moves on to the loading bar after 41 ticks.
		this.screenState = -2;
		try {
			// Render shows entry 1 for the first 12 logo ticks and entry 0 after that.
			this.logoImages = new Image[2];
			this.logoImages[1] = Image.createImage("/logo0.txt");
			this.logoImages[0] = Image.createImage("/logo.txt");
			if (this.loadingImages == null) {
				loadImages();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Creates the empty item slots. The canvas must already hold saveVersion, because the main
		// menu cursor is set from it here.
		initItemSlots();
		charWidth = gameCanvas.font.charWidth(sampleChar);
		lineHeight = gameCanvas.font.getHeight();
	}

	/**
	 * Records the current screen, then switches to the purchase screen (state 4) with
	 * game.screenState 3, the given subState and the given item. The purchase handlers in
	 * handleInput restore savedScreen, savedScreenState, savedSubMode and savedSubRow from
	 * subStates 9 and 10.
	 */
	private void pushState(int screen, int screenStateToRestore, int subModeToRestore, int subRowToRestore,
			int newSubState, int reserved, int purchase) {
		this.savedScreen = screen;
		this.savedScreenState = screenStateToRestore;
		this.savedSubMode = subModeToRestore;
		this.savedSubRow = subRowToRestore;
		this.game.screenState = 3;
		this.subState = newSubState;
		this.subRow = 0;
		this.purchaseIndex = purchase;
		this.screenState = 4;
	}

	/**
	 * Draws a key hint at (x, y): a base image, a top carrying the key's digit, and an icon above
	 * it. While blinkPhase is below 3 the top sits 2 pixels higher, so the hint bobs. Keys from 10
	 * up use digit strip 4 with the key minus 10, so key 11 draws digit 1 from that strip; smaller
	 * keys use strip 2.
	 */
	private void drawBubble(int key, int x, int y) {
		game.drawImageAt(pictureIcons[7], x, y, 33, 0, 0);
		if (blinkPhase < 3) {
			game.drawImageAt(pictureIcons[8], x, y, 33, 0, -2);
			if (key >= 10) {
				drawNumber(game.graphics, key - 10, x - 3, y - 15, menuNumImagesXY[4][0], menuNumImagesXY[4][1],
						menuNumImages[4]);
			} else {
				drawNumber(game.graphics, key, x - 4, y - 15, menuNumImagesXY[2][0], menuNumImagesXY[2][1],
						menuNumImages[2]);
			}
			game.drawImageAt(pictureIcons[0], x, y - 23, 33, -10, 0);
			return;
		}
		game.drawImageAt(pictureIcons[8], x, y, 33, 0, 0);
		if (key >= 10) {
			drawNumber(game.graphics, key - 10, x - 3, y - 13, menuNumImagesXY[4][0], menuNumImagesXY[4][1],
					menuNumImages[4]);
		} else {
			drawNumber(game.graphics, key, x - 4, y - 13, menuNumImagesXY[2][0], menuNumImagesXY[2][1],
					menuNumImages[2]);
		}
		game.drawImageAt(pictureIcons[0], x, y - 20, 33, -10, 0);
	}

	/**
	 * Loads the background and the three title text images only where they are still null, so
	 * repeated calls reload nothing. An image whose load throws stays null after its trace is
	 * printed. Resetting titlePhase makes the title sequence start over.
	 */
	private void loadImages() {
		if (loadingImages == null) {
			loadingImages = new Image[1];
		}
		for (int idx = 0; idx < loadingImages.length; idx++) {
			if (loadingImages[idx] == null) {
				try {
					loadingImages[idx] = Image.createImage(
							new StringBuffer().append("/fmloading/").append(idx).append(".png").toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (uiTextImages == null) {
			uiTextImages = new Image[3];
			for (int idx = 0; idx < uiTextImages.length; idx++) {
				try {
					uiTextImages[idx] = Image
							.createImage(new StringBuffer().append("/UItxt/").append(idx).append(".png").toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		titlePhase = 0;
	}

	private void drawBackground() {
		if (loadingImages != null) {
			game.drawImageAt(loadingImages[0], 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Clears the screen, fills the bar in proportion to percent and draws two outlines over it.
	 * With width 80, a value of 50 fills 80 * 50 / 100 = 40 pixels; 0 draws no fill.
	 */
	private void drawBar(int percent) {
		fillRect(0, 0, 128, 160, 199983);
		if (percent > 0) {
			fillRect(progressBar[0], progressBar[1], progressBar[2] * percent / 100, progressBar[3], progressBar[6]);
		}
		drawRect(progressBar[0], progressBar[1], progressBar[2], progressBar[3], progressBar[4]);
		drawRect(progressBar[0] + 1, progressBar[1] + 1, progressBar[2] - 2, progressBar[3] - 2, progressBar[5]);
	}

	/**
	 * Drops the background so that the next loadImages reloads it; the level loader calls this to
	 * free memory.
	 */
	public final void clearImages() {
		this.loadingImages = null;
		this.titlePhase = 0;
	}

	/**
	 * With saveVersion 1 the main menu cursor starts on entry 1. The slot array is built only
	 * while it is null, so callers set it to null first to get fresh slots.
	 */
	public final void initItemSlots() {
		if (this.game.saveVersion == 1) {
			this.menuIndex = 1;
		}
		this.menuMax = 5;
		if (this.itemSlots == null) {
			this.itemSlots = new int[4];
			for (int i = 0; i < this.itemSlots.length; i++) {
				this.itemSlots[i] = -1;
			}
			addItemSlot(3);
		}
	}

	/**
	 * Reads the prologue lines on first use. Each text file here is read by constructing a
	 * TextReader on its stream and then calling the static reader with the same path.
	 */
	private void loadPrologue(int index) {
		if (prologueText == null) {
			new TextReader(getClass().getResourceAsStream("/read/prologuestr.txt"));
			prologueText = TextReader.readLines("/read/prologuestr.txt");
		}
		countLines(prologueText[index], 108);
	}

	private void loadHelpText() {
		if (helpText == null) {
			new TextReader(getClass().getResourceAsStream("/read/helpstr.txt"));
			helpText = TextReader.readPages("/read/helpstr.txt");
		}
	}

	/**
	 * Resets paging to the first text and its top line, loads the dialogue pages once, and counts
	 * the lines of the first text of dialogues[dialogueIndex]. dialogueIndex must be set before
	 * this call.
	 */
	public final void loadDialogue() {
		this.textIndex = 0;
		this.scrollOffset = 0;
		this.pageHoldTimer = 0;
		this.textDone = false;
		if (this.dialogues == null) {
			new TextReader(getClass().getResourceAsStream("/read/dios.txt"));
			this.dialogues = TextReader.readPages("/read/dios.txt");
			this.scrollOffset = 0;
		}
		if (this.dialogues != null) {
			// The width is dialogBox[2] - 8 = 110. With a charWidth of 12 that is 9 characters per
			// line, so a 25-character text counts 3 lines.
			this.lineCount = countLines(this.dialogues[this.dialogueIndex][this.textIndex], this.dialogBox[2] - 8);
		}
	}

	/**
	 * Runs the in-play checks only in state 0: blinking, the message countdown, at most one
	 * level-up per call and automatic potions. clampScore runs in every state.
	 */
	public final void update(EntityList entityList) {
		switch (this.screenState) {
		case 0: {
			this.blinkPhase++;
			this.blinkPhase %= 5;
			if (this.messageTimer > 0) {
				this.messageTimer--;
			}
			if (!this.game.loaded) {
				this.game.loaded = true;
			}
			this.game.level.updateStatus();
			EntityList level = this.game.level;
			int i = 0;
			// The first experience counter that reached its threshold triggers a level-up screen
			while (i < level.experience.length) {
				// Entries whose threshold is below 100 never trigger. The threshold is subtracted
				// rather than the counter cleared, so extra experience carries over: 130 against
				// 100 leaves 30.
				if (level.experienceNeeded[i] < 100 || level.experience[i] < level.experienceNeeded[i]) {
					i++;
					continue;
				}
				// Pauses play and opens the level-up screen with subState naming the entry;
				// handleInput state 8 applies the bonuses.
				level.game.screenState = 3;
				level.applyAction(0, 2);
				level.game.screen.screenState = 8;
				level.game.screen.subState = i;
				level.experience[i] -= level.experienceNeeded[i];
				// Entry 4 raises the hero's level; any other entry i raises the level of sprite 40
				// + i.
				if (i == 4) {
					level.game.screen.slotCounts[i] += 10;
					level.sprites[0][0].stats[9]++;
				} else {
					level.game.screen.slotCounts[i] += 20;
					level.sprites[i + 40][0].stats[9]++;
				}
				level.updateExperienceNeeded();
				level.restorePlayerStats();
				break;
			}
			// On stage 0 no potion is drunk automatically.
			if (this.game.stageIndex != 0) {
				// Drink potions automatically when health or magic runs low
				EntityList potionLevel = this.game.level;
				// Health is stats[5] out of a maximum in stats[6]. A living hero at or below a
				// fifth drinks: with a maximum of 500 that is 100 or less, and the potion adds 3 *
				// 500 / 10 = 150.
				if (potionLevel.sprites[0][0].stats[5] > 0
						&& potionLevel.sprites[0][0].stats[5] <= potionLevel.sprites[0][0].stats[6] / 5) {
					if (potionLevel.scoreBoard[0] > 0) {
						potionLevel.sprites[0][0].stats[5] += potionLevel.game.screen.healFactor
								* potionLevel.sprites[0][0].stats[6] / 10;
						potionLevel.scoreBoard[0]--;
						potionLevel.game.screen.lastMessage = "\u4f7f\u7528\u4e86\u4e00\u4e2a\u8840\u74f6";
						potionLevel.game.screen.messageTimer = 20;
						potionLevel.game.spriteManager.addFlyingSprite(0,
								potionLevel.sprites[0][0].stats[11] + potionLevel.sprites[0][0].stats[3] / 2,
								potionLevel.sprites[0][0].stats[12] - potionLevel.sprites[0][0].stats[4] - 15);
					}
					// Runs even when no potion was left, so a kind with no stock is dropped from
					// the slot list.
					potionLevel.game.screen.refreshItemSlots();
				}
				// Magic is stats[7] out of a maximum in stats[8], and a potion is drunk at or
				// below a tenth. Unlike the health check, this one has no above-zero test.
				if (potionLevel.sprites[0][0].stats[7] <= potionLevel.sprites[0][0].stats[8] / 10) {
					if (potionLevel.scoreBoard[1] > 0) {
						potionLevel.sprites[0][0].stats[7] += potionLevel.game.screen.healFactor
								* potionLevel.sprites[0][0].stats[8] / 10;
						potionLevel.scoreBoard[1]--;
						potionLevel.game.screen.lastMessage = "\u4f7f\u7528\u4e86\u4e00\u4e2a\u84dd\u74f6";
						potionLevel.game.screen.messageTimer = 20;
						potionLevel.game.spriteManager.addFlyingSprite(1,
								potionLevel.sprites[0][0].stats[11] + potionLevel.sprites[0][0].stats[3] / 2,
								potionLevel.sprites[0][0].stats[12] - potionLevel.sprites[0][0].stats[4] - 15);
					}
					potionLevel.game.screen.refreshItemSlots();
				}
			}
			break;
		}
		default:
			break;
		}
		entityList.clampScore();
	}

	/**
	 * Advances one frame of the current state: timers, the loading and loader steps, purchase
	 * results and timed returns to play. blinkPhase cycles here as well as in update.
	 */
	public final void tick(EntityList entityList) {
		this.blinkPhase++;
		this.blinkPhase %= 5;
		switch (this.screenState) {
		case -2:
			this.logoTimer++;
			// The logo shows for 41 ticks before the loading bar.
			if (this.logoTimer > 40) {
				this.screenState = -1;
				this.logoTimer = 0;
			}
			break;
		case -1:
			// Each tick adds 5, so the switch sees 20 after 4 ticks, 35 after 7 and 105 after 21.
			this.loadPercent += 5;
			switch (this.loadPercent) {
			case 20:
				// Frees the logos once the bar is showing.
				this.logoImages = null;
				break;
			case 35:
				// Loads the HUD, icon, skill and digit images. Each set loads only while it is
				// null, and an image that fails stays null.
				if (this.uiImages == null) {
					this.uiImages = new Image[2];
					for (int i = 0; i < this.uiImages.length; i++) {
						try {
							this.uiImages[i] = Image.createImage(
									new StringBuffer().append("/UIimg/").append(i).append(".png").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (this.pictureIcons == null) {
					this.pictureIcons = new Image[10];
					for (int i = 0; i < this.pictureIcons.length; i++) {
						try {
							this.pictureIcons[i] = Image.createImage(
									new StringBuffer().append("/pictureicon/").append(i).append(".png").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (this.skillImages == null) {
					this.skillImages = new Image[6];
					for (int i = 0; i < this.skillImages.length; i++) {
						try {
							this.skillImages[i] = Image.createImage(
									new StringBuffer().append("/skill/").append(i).append(".png").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (this.menuNumImages == null) {
					this.menuNumImages = new Image[5];
					for (int i = 0; i < this.menuNumImages.length; i++) {
						try {
							this.menuNumImages[i] = Image.createImage(
									new StringBuffer().append("/menunum/").append(i).append(".png").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				this.titlePhase = 0;
				this.menuIndex = 0;
				break;
			case 105:
				// update sets game.loaded during play, so a later return here through clear goes
				// straight to the title. While it is false, the sound question (state 24) comes
				// first.
				if (this.game.loaded) {
					this.screenState = 12;
					this.loadPercent = 0;
					break;
				}
				this.screenState = 24;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (this.subState) {
			case 0:
			case 1:
				this.animTick++;
				this.animTick %= 300;
				this.frameCounter = 0;
				this.game.level.updateStatus();
				break;
			default:
				this.frameCounter = 0;
				break;
			}
			break;
		case 3:
			if (this.dialogues == null) {
				loadDialogue();
			}
			// Input sets textDone after the last text, and pageHoldTimer delays the close until
			// the second frame after that.
			if (this.textDone && ++this.pageHoldTimer > 1) {
				this.pageHoldTimer = 0;
				this.textDone = false;
				this.game.level.fireHeld = true;
				// Only a dialogue opened during paused play (game.screenState 3) picks a
				// follow-up. Otherwise the screen returns to state 0 and game.screenState is left
				// as it is.
				if (this.game.screenState == 3) {
					this.game.level.applyAction(0, 2);
					// The event flags' dialogueFollowUp decides what follows the dialogue. 2 and 3 run the
					// scripted wait (state 14). 4 starts the tutorial overlay with the pending
					// tutorial kind. Anything else resumes play.
					switch (this.game.eventFlags.dialogueFollowUp) {
					case 2:
					case 3:
						this.screenState = 14;
						this.savedScreenState = 0;
						this.waitTimer = 0;
						break;
					case 4:
						this.game.screenState = 7;
						this.screenState = 0;
						this.slotCursor = 0;
						this.scrollTop = 0;
						this.frameCounter = 0;
						this.subState = this.pendingKind;
						this.subRow = 0;
						this.pendingKind = 0;
						break;
					default:
						this.game.screenState = 2;
						this.screenState = 0;
						break;
					}
				} else {
					this.screenState = 0;
				}
				// Dropping the pages makes the next dialogue reload them through loadDialogue.
				this.dialogues = null;
			}
			// Recounts every frame, because the input handler may have moved on to the next text.
			if (this.dialogues != null) {
				this.lineCount = countLines(this.dialogues[this.dialogueIndex][this.textIndex], this.dialogBox[2] - 8);
			}
			break;
		case 4:
			// Shows the SmsPurchaseForm once. purchaseState 1 keeps the form from being opened
			// again on later frames while it is current.
			if (this.subState == 3 && this.purchaseState == 0) {
				this.purchaseState = 1;
				if (this.purchaseState == 1) {
					this.purchaseName = this.purchaseItems[this.purchaseIndex][0];
					this.purchaseDesc = this.purchaseItems[this.purchaseIndex][1];
					this.purchaseCode = this.purchaseCodes[this.purchaseIndex];
					// The form gets the canvas, the code strings and the selected item's name,
					// text and code; PaymentCallback reports back to this screen.
					SmsPurchaseForm purchaseForm = new SmsPurchaseForm(this.game.midlet, this.game, this.smsPort,
							this.smsSubCode, this.purchaseCode, this.smsSpCode, this.smsCount, this.purchaseName,
							this.purchaseDesc, this.serviceNumber);
					purchaseForm.setListener(new PaymentCallback(this.game, this));
					Display.getDisplay(this.game.midlet).setCurrent(purchaseForm);
				}
			}
			// Result 2: items from index 4 go to result page 9, and the others go back to the
			// list.
			if (this.purchaseState == 2) {
				this.purchaseState = 0;
				if (this.purchaseIndex >= 4) {
					this.subState = 9;
					break;
				}
				this.subState = 0;
				break;
			}
			// Result 3: items from index 4 go to result page 10, and items 1 to 4 have their first
			// status entry reset to 0.
			if (this.purchaseState == 3) {
				this.purchaseState = 0;
				if (this.purchaseIndex >= 4) {
					this.subState = 10;
				} else {
					this.subState = 0;
				}
				if (this.purchaseIndex > 0 && this.purchaseIndex < 5) {
					this.purchaseStatus[this.purchaseIndex][0] = 0;
				}
			}
			break;
		case 7:
			// Shop message 2 closes by itself after 30 frames.
			if (this.subState == 2) {
				if (this.frameCounter < 30) {
					this.frameCounter++;
				} else {
					this.frameCounter = 0;
					this.subState = 0;
				}
			} else {
				this.frameCounter = 0;
			}
			// Recomputes the shop totals from the counts. totalCost sums price times count.
			// quantity counts rows of kinds below 3 with no stock once, and rows of other kinds by
			// their count. Buying 3 of kind 0 at 20 with none in stock gives totalCost 60 and
			// quantity 1.
			if (this.buyCounts != null) {
				this.totalCost = 0;
				this.quantity = 0;
				for (int i = 0; i < this.buyCounts.length; i++) {
					this.totalCost += this.selectPrices[i] * this.buyCounts[i];
					if (this.selectIds[i] < 3) {
						if (this.game.level.scoreBoard[this.selectIds[i]] < 1 && this.buyCounts[i] > 0) {
							this.quantity++;
						}
					} else {
						this.quantity += this.buyCounts[i];
					}
				}
			}
			this.animTick++;
			this.animTick %= 300;
			break;
		case 9:
			// Scrolls the skill description 2 pixels per tick and wraps after passing 400, that is
			// after about 200 ticks.
			this.slideX += 2;
			if (this.slideX > this.slideLimit) {
				this.slideX = 0;
			}
			break;
		case 12:
			// Step 0 becomes 1, which shows the prompt; step 2, set by input, opens the main menu.
			if (this.titlePhase != 3) {
				switch (this.titlePhase) {
				case 0:
					this.titlePhase = 1;
					break;
				case 2:
					this.screenState = 5;
					if (this.game.saveVersion == 1) {
						this.menuIndex = 1;
					}
					break;
				default:
					break;
				}
			}
			// The prologue pages are not needed on the title screen.
			if (this.prologueText != null) {
				this.prologueText = null;
			}
			break;
		case 13:
			// Until loadingTarget is reached the prologue plays; from then on one loader step runs
			// per tick, keyed on game.tickCount.
			if (this.loadingProgress >= this.loadingTarget) {
				this.subState = 0;
				// Level loading runs one step per frame
				GameCanvas canvas = this.game;
				switch (canvas.tickCount) {
				case 0:
					if (canvas.screen.transitionKind == 1) {
						// A continued game shows the loading tip stored in saveData[1].
						canvas.screen.loadingTextIndex = canvas.saveData[1];
					}
					if (canvas.screen.logoImages != null) {
						canvas.screen.logoImages = null;
					}
					// newGame is set for a new game. All level, sprite, event and inventory state is
					// cleared. Otherwise the saved level is loaded and only the caches are
					// dropped.
					if (canvas.newGame) {
						canvas.level.resetSprites();
						BattleScene sprites = canvas.spriteManager;
						sprites.damageNumbers = null;
						sprites.pickups = null;
						canvas.map.release();
						EventFlags events = canvas.eventFlags;
						events.counter = 0;
						events.flagValues = null;
						events.flagValues = new int[7];
						canvas.music.stop();
						canvas.ending.values = null;
						canvas.screen.clearImages();
						GameScreen screen = canvas.screen;
						screen.itemSlots = null;
						screen.maxStage = 0;
						screen.scrollPhase = 0;
					} else {
						canvas.level.releaseSprites();
						BattleScene sprites = canvas.spriteManager;
						sprites.damageNumbers = null;
						sprites.pickups = null;
						canvas.map.release();
						canvas.music.stop();
						canvas.screen.clearImages();
					}
					// Asks for garbage collection after the sprite, map and image data have been
					// released, so the next steps have room.
					System.gc();
					break;
				case 2: {
					if (canvas.screen.transitionKind == 1) {
						if (canvas.saveData[117] < 3) {
							canvas.nextStage = 0;
							canvas.stageIndex = 0;
						} else {
							canvas.stageIndex = 0;
							canvas.nextStage = 0;
						}
					}
					// Clears the fade and flash state before the enemy images load.
					canvas.fadingIn = false;
					canvas.flashShown = false;
					canvas.flashFrames = 0;
					canvas.spriteManager.loadEnemyImages();
					break;
				}
				case 3:
					// Loads the map data first and then selects it as current; step 24 reads the
					// current map's size.
					canvas.map.loadMap(canvas.stageIndex);
					canvas.map.selectMap(canvas.stageIndex);
					break;
				case 21: {
					GameScreen screen = canvas.screen;
					// Item names and descriptions are read once and kept for the backpack and the
					// shop.
					if (screen.propNames == null) {
						new TextReader(screen.getClass().getResourceAsStream("/read/propname.txt"));
						screen.propNames = TextReader.readLines("/read/propname.txt");
					}
					if (screen.propDescs == null) {
						new TextReader(screen.getClass().getResourceAsStream("/read/porpstr.txt"));
						screen.propDescs = TextReader.readLines("/read/porpstr.txt");
					}
					canvas.screen.initItemSlots();
					MapCursor intro = canvas.ending;
					if (intro.values == null) {
						intro.values = new int[1];
					}
					canvas.spriteManager.loadImages();
					canvas.eventFlags.stage = 0;
					break;
				}
				case 24: {
					canvas.newGame = false;
					// Restores the saved state, then places the camera around the hero's position.
					canvas.restoreState();
					canvas.spriteManager.resetPickups();
					Camera view = canvas.camera;
					view.moveX = 0;
					view.moveY = 0;
					Actor hero = canvas.level.sprites[0][0];
					MapRenderer map = canvas.map;
					view.width = 128;
					view.height = 160;
					// Default view: hero x minus 10 and hero y minus 144, on a 128 by 160 view.
					view.x = hero.stats[11] - 10;
					view.y = hero.stats[12] - 144;
					view.bottom = 144;
					// Facing 1 puts the hero's right edge margin pixels from the left screen edge.
					// Facing 0 puts the hero's left edge margin pixels from the right screen edge.
					if (hero.stats[2] == 1) {
						view.x = hero.stats[11] + hero.stats[3] - view.margin;
					}
					if (hero.stats[2] == 0) {
						view.x = hero.stats[11] - view.width + view.margin;
					}
					view.y = hero.stats[12] - 144;
					// Map sizes are counted in 16-pixel tiles, so 40 columns give maxX = 640 - 128
					// = 512.
					view.maxX = (map.mapColumnCounts[map.currentMap] << 4) - view.width;
					view.minX = 0;
					view.minY = 0;
					view.maxY = (map.mapRowCounts[map.currentMap] << 4) - view.height;
					// A view at or left of minX is moved to minX + 2, not to minX.
					if (view.x <= view.minX) {
						view.x = view.minX + 2;
					}
					if (view.x > view.maxX) {
						view.x = view.maxX;
					}
					if (view.y <= 0) {
						view.y = 0;
					}
					if (view.y > view.maxY) {
						view.y = view.maxY;
					}
					break;
				}
				default:
					break;
				}
				// Every tick after step 3, including the ticks of steps 21 and 24, prepares the
				// stage from the current map's spawns.
				if (canvas.tickCount > 3) {
					canvas.level.prepareStage(canvas.map.spawns[canvas.map.currentMap]);
				}
				this.game.tickCount++;
				// After 25 ticks play starts with a fade-in, the loader count resets, and the next
				// tip is chosen, wrapping at the end of the list.
				if (this.game.tickCount >= 25) {
					this.game.screenState = 5;
					this.game.fadingIn = true;
					this.game.tickCount = 0;
					this.loadingTextIndex++;
					if (this.loadingTextIndex > this.loadingTexts.length - 1) {
						this.loadingTextIndex = 0;
					}
					this.loadingTexts = null;
				}
				// Reads the tip list while it is null; render shows a tip from loader tick 2 on.
				if (this.loadingTexts == null) {
					if (this.loadingTexts == null) {
						new TextReader(getClass().getResourceAsStream("/read/loadstr.txt"));
						this.loadingTexts = TextReader.readLines("/read/loadstr.txt");
					}
				}
				if (this.prologueText != null) {
					this.prologueText = null;
				}
				break;
			}
			// Prologue: subStates 0 and 2 scroll page 0 and page 1 for 350 ticks, then move to 1
			// and 3, which wait for input. subStates 3 and 4 jump to loadingTarget so that the
			// loader runs.
			switch (this.subState) {
			case 0:
				loadPrologue(0);
				if (this.loadingProgress < 350) {
					this.loadingProgress++;
					break;
				}
				this.subState++;
				this.loadingProgress = 0;
				break;
			case 2:
				// subState 2 divided by 2 gives page 1.
				loadPrologue(this.subState / 2);
				if (this.loadingProgress < 350) {
					this.loadingProgress++;
					break;
				}
				this.subState++;
				this.loadingProgress = 0;
				break;
			case 3:
				this.loadingProgress = this.loadingTarget;
				this.prologueText = null;
				break;
			case 4:
				this.loadingProgress = this.loadingTarget;
				this.prologueText = null;
				break;
			default:
				break;
			}
			break;
		case 14:
			// When both phases have finished, play resumes.
			if (this.waitPhase == 0 && this.scrollPhase == 0) {
				this.game.screenState = 2;
				this.screenState = 0;
				this.savedScreenState = 0;
				break;
			}
			switch (this.scrollPhase) {
			case 1:
				// Stored only once, so later frames keep the starting position.
				if (this.savedCameraX == -1) {
					this.savedCameraX = this.camera.x;
				}
				// Scrolls left 16 pixels per tick; once below 480 the camera snaps to minX and the
				// scroll phase ends.
				this.camera.x -= 16;
				if (this.camera.x < 480) {
					this.camera.x = this.camera.minX;
					this.scrollPhase = 0;
				}
				break;
			default:
				break;
			}
			switch (this.waitPhase) {
			// Phase 7 shows the hint for 31 ticks, then play resumes.
			case 7:
				this.waitTimer++;
				if (this.waitTimer > 30) {
					this.waitTimer = 0;
					this.game.screenState = 2;
					this.screenState = 0;
					this.savedScreenState = 0;
					this.waitPhase = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 22:
			this.logoTimer++;
			// The save notice stays for 11 ticks.
			if (this.logoTimer > 10) {
				this.game.screenState = 2;
				this.screenState = 0;
				this.subState = 0;
				this.logoTimer = 0;
			}
			break;
		case 23:
			switch (this.eventPhase) {
			case 1:
				this.eventTimer++;
				// Tick 10 opens purchase result page 9 for item 4 through pushState. When that
				// screen returns to this state, the timer carries on counting.
				if (this.eventTimer == 10) {
					pushState(this.game.screenState, this.screenState, this.subState, this.subRow, 9, 0, 4);
				}
				// From tick 13 on, full health ends the event and resumes play; anything less
				// moves to phase 2.
				if (this.eventTimer > 12) {
					if (this.game.level.sprites[0][0].stats[5] >= this.game.level.sprites[0][0].stats[6]) {
						this.eventPhase = 0;
						this.game.screenState = 2;
						this.screenState = 0;
					} else {
						this.eventPhase = 2;
					}
				}
				break;
			case 2:
				// Both branches start game state 5 with fadingIn false and copy the new health
				// into saveData[2]. With saveData[117] at 3 or more, health becomes 10 and the
				// next stage is 0; otherwise health is refilled to its maximum.
				if (this.game.saveData[117] >= 3) {
					this.game.screenState = 5;
					this.game.nextStage = 0;
					this.game.level.sprites[0][0].stats[5] = 10;
					this.game.saveData[2] = this.game.level.sprites[0][0].stats[5];
					this.eventTimer = 0;
					this.eventPhase = 0;
					this.subState = 0;
					this.game.fadingIn = false;
					break;
				}
				this.eventTimer = 0;
				this.eventPhase = 0;
				this.game.screenState = 5;
				this.game.level.sprites[0][0].stats[5] = this.game.level.sprites[0][0].stats[6];
				this.game.saveData[2] = this.game.level.sprites[0][0].stats[5];
				this.subState = 0;
				this.game.fadingIn = false;
				break;
			default:
				break;
			}
			break;
		case 25:
			// subStates -1 and 3 are messages that close after 4 ticks; -1 returns to 0 and 3
			// moves on to 4.
			if (this.subState == -1) {
				if (this.frameCounter < 3) {
					this.frameCounter++;
					break;
				}
				this.frameCounter = 0;
				this.subState = 0;
				break;
			}
			if (this.subState == 3) {
				if (this.frameCounter < 3) {
					this.frameCounter++;
					break;
				}
				this.frameCounter = 0;
				this.subState = 4;
				break;
			}
			this.frameCounter = 0;
			break;
		default:
			break;
		}
		entityList.clampScore();
	}

	/**
	 * Reacts to the presses of the current state through TouchInput masks. Most branches return
	 * right after handling one press, so a frame handles one action; the labelled breaks leave the
	 * whole switch.
	 */
	public final void handleInput(gameMIDlet midlet) {
		dispatch: switch (this.screenState) {
		case 0:
			// These menus open only while the hero has health, and both pause play with
			// game.screenState 3.
			if (this.game.level.sprites[0][0].stats[5] > 0) {
				if (TouchInput.isJustPressed(65536)) {
					this.game.screenState = 3;
					this.screenState = 10;
					this.pauseMenuCursor = 0;
					this.subState = 0;
					this.subRow = 0;
					this.purchaseIndex = 0;
					this.game.level.applyAction(0, 2);
					return;
				}
				if (TouchInput.isJustPressed(131072)) {
					this.game.screenState = 3;
					this.screenState = 11;
					this.subState = 0;
					this.slotCursor = 0;
					this.game.level.updateStatus();
					this.menuCursor = 0;
					this.subRow = 0;
					this.purchaseIndex = 0;
					this.game.level.applyAction(0, 2);
					return;
				}
			}
			break;
		case 1:
			// From the sprite-41 stats screen, 131072 goes back to the category menu.
			if (TouchInput.isJustPressed(131072)) {
				this.screenState = 11;
				return;
			}
			break;
		case 2:
			// 16400 and 32832 lower and raise the sell quantity, kept between 1 and the stock, and
			// reprice it as unit cost times quantity.
			if (TouchInput.isJustPressed(16400)) {
				switch (this.subState) {
				case 4:
					if (this.quantity > 1) {
						this.quantity--;
						this.totalCost = this.unitCosts[this.itemSlots[this.slotCursor]];
						this.totalCost *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(32832)) {
				switch (this.subState) {
				case 4:
					if (this.quantity < this.game.level.scoreBoard[this.itemSlots[this.slotCursor]]) {
						this.quantity++;
						this.totalCost = this.unitCosts[this.itemSlots[this.slotCursor]];
						this.totalCost *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(4100)) {
				switch (this.subState) {
				case 0:
					// Only two rows are shown, so the cursor moves between slots 0 and 1, and it
					// moves down only onto a used slot.
					if (this.slotCursor > 0) {
						this.slotCursor--;
					} else {
						this.slotCursor = 0;
					}
					this.animTick = 0;
					break;
				case 2:
					if (this.subRow > 0) {
						this.subRow--;
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(8448)) {
				switch (this.subState) {
				case 0:
					if (this.slotCursor < 1 && this.itemSlots[this.slotCursor + 1] >= 0) {
						this.slotCursor++;
					}
					break;
				case 2:
					this.subRow = 1;
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(327712)) {
				// Confirm opens the action menu on a stocked slot, uses an item or prepares a
				// sale, or closes a message.
				switch (this.subState) {
				case 0:
					if (this.slotCursor < this.itemSlots.length && this.itemSlots[this.slotCursor] >= 0
							&& this.game.level.scoreBoard[this.itemSlots[this.slotCursor]] > 0) {
						this.subState = 2;
					}
					break;
				case 2:
					switch (this.subRow) {
					case 0:
						// Only kinds 0 and 1 can be used. Stats 5 + 2 * kind and 6 + 2 * kind are
						// the current and maximum values, so kind 0 works on stats 5 and 6 and
						// kind 1 on stats 7 and 8. A full value shows subState 7; otherwise
						// healFactor tenths of the maximum are added and capped, so at 180 of 200
						// it adds 60 and caps at 200.
						if (this.itemSlots[this.slotCursor] <= 1) {
							this.subState = 3;
							this.selectedKind = this.itemSlots[this.slotCursor];
							if (this.game.level.sprites[0][0].stats[5 + (this.itemSlots[this.slotCursor] << 1)]
									>= this.game.level.sprites[0][0].stats[6 + (this.itemSlots[this.slotCursor] << 1)]) {
								this.subState = 7;
							} else {
								this.game.level.sprites[0][0].stats[5 + (this.itemSlots[this.slotCursor] << 1)] += this.healFactor
										* this.game.level.sprites[0][0].stats[6 + (this.itemSlots[this.slotCursor] << 1)] / 10;
								if (this.game.level.sprites[0][0].stats[5 + (this.itemSlots[this.slotCursor] << 1)]
										> this.game.level.sprites[0][0].stats[6 + (this.itemSlots[this.slotCursor] << 1)]) {
									this.game.level.sprites[0][0].stats[5 + (this.itemSlots[this.slotCursor] << 1)] = this.game.level.sprites[0][0].stats[6
											+ (this.itemSlots[this.slotCursor] << 1)];
								}
								this.game.level.scoreBoard[this.itemSlots[this.slotCursor]]--;
								refreshItemSlots();
							}
						}
						break;
					case 1:
						// Selling starts at quantity 0 and a price of 0 until the quantity is
						// raised.
						this.subState = 4;
						this.quantity = 1;
						this.quantity--;
						this.totalCost = this.unitCosts[this.itemSlots[this.slotCursor]];
						this.totalCost *= this.quantity;
						break;
					default:
						break;
					}
					break;
				case 3:
				case 5:
				case 7:
					this.subState = 0;
					break;
				case 4:
					// A kind with no price cannot be sold. subState 13 shows purchaseMessages[13 -
					// 9], which is entry 4.
					if (this.unitCosts[this.itemSlots[this.slotCursor]] == 0) {
						this.subState = 13;
						break;
					}
					this.subState = 5;
					// Adds the earnings to scoreBoard[2], removes the sold units and drops a slot
					// left empty.
					this.game.level.scoreBoard[2] += this.totalCost;
					this.game.level.scoreBoard[this.itemSlots[this.slotCursor]] -= this.quantity;
					refreshItemSlots();
					break;
				case 13:
					this.subState = 0;
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(131072)) {
				switch (this.subState) {
				case 0:
					this.screenState = 11;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 13:
					this.subState = 0;
					break;
				default:
					break;
				}
			}
			// Holding a quantity key repeats it once holdCounter passes 10; any frame with no such
			// key held resets the counter.
			if (TouchInput.isHeld(32832)) {
				switch (this.subState) {
				case 4:
					if (this.holdCounter < 20) {
						this.holdCounter++;
					}
					if (this.quantity < this.game.level.scoreBoard[this.itemSlots[this.slotCursor]] && this.holdCounter > 10) {
						this.quantity++;
						this.totalCost = this.unitCosts[this.itemSlots[this.slotCursor]];
						this.totalCost *= this.quantity;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isHeld(16400)) {
				switch (this.subState) {
				case 4:
					if (this.holdCounter < 20) {
						this.holdCounter++;
					}
					if (this.quantity > 1 && this.holdCounter > 10) {
						this.quantity--;
						this.totalCost = this.unitCosts[this.itemSlots[this.slotCursor]];
						this.totalCost *= this.quantity;
					}
					break;
				default:
					break;
				}
				return;
			}
			this.holdCounter = 0;
			return;
		case 3:
			if (TouchInput.isJustPressed(327712) && !this.textDone) {
				if (this.scrollOffset >= this.lineCount - 3) {
					this.scrollOffset = 0;
					if (this.textIndex >= this.dialogues[this.dialogueIndex].length - 1) {
						this.textDone = true;
						this.textIndex = 0;
						return;
					}
					this.textIndex++;
					return;
				}
				this.scrollOffset += 3;
				return;
			}
			break;
		case 4:
			if (TouchInput.isJustPressed(4100)) {
				switch (this.subState) {
				case 0:
					if (this.purchaseIndex > 0) {
						this.purchaseIndex--;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(8448)) {
				switch (this.subState) {
				case 0:
					// The list cursor stops at row 3.
					if (this.purchaseIndex < 3) {
						this.purchaseIndex++;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(327712)) {
				switch (this.subState) {
				case 0:
					// Items 0 and 5 whose [0] has reached [1] show message subState 2. Everything
					// else goes to subState 3, where tick opens the form.
					if (this.purchaseStatus[this.purchaseIndex][0] >= this.purchaseStatus[this.purchaseIndex][1]
							&& (this.purchaseIndex == 0 || this.purchaseIndex == 5)) {
						this.subState = 2;
						break dispatch;
					}
					this.subState = 3;
					break dispatch;
				case 2:
					this.subState = 0;
					break dispatch;
				case 9:
					this.subState = 3;
					break dispatch;
				case 10:
					// Returns to the screen recorded by pushState.
					this.game.screenState = this.savedScreen;
					this.screenState = this.savedScreenState;
					this.subState = this.savedSubMode;
					this.subRow = this.savedSubRow;
					this.purchaseIndex = 0;
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(131072)) {
				// Back from the list returns to the category menu; back from a result page returns
				// to the recorded screen.
				switch (this.subState) {
				case 0:
				case 1:
					this.screenState = 11;
					this.subRow = 0;
					this.purchaseIndex = 0;
					break dispatch;
				case 2:
					this.subState = 0;
					break dispatch;
				case 9:
				case 10:
					this.game.screenState = this.savedScreen;
					this.screenState = this.savedScreenState;
					this.subState = this.savedSubMode;
					this.subRow = this.savedSubRow;
					this.purchaseIndex = 0;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 5:
			if (TouchInput.isJustPressed(32832)) {
				switch (this.subState) {
				case 0:
					// Entry 1 is skipped when saveVersion is 0, and the index wraps at both ends.
					// From 0, one step forward gives 2; from 2, one step back gives 0.
					this.menuIndex++;
					if (this.menuIndex == 1 && this.game.saveVersion == 0) {
						this.menuIndex++;
					}
					if (this.menuIndex > this.menuMax) {
						this.menuIndex = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(16400)) {
				switch (this.subState) {
				case 0:
					this.menuIndex--;
					if (this.menuIndex == 1 && this.game.saveVersion == 0) {
						this.menuIndex--;
					}
					if (this.menuIndex < 0) {
						this.menuIndex = this.menuMax;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(327712)) {
				if (this.subState == 0) {
					switch (this.menuIndex) {
					case 0:
						// With saveVersion 0 a new game starts at once, with the prologue because
						// loadingProgress is 0. With saveVersion 1, subState 2 asks first, and its
						// confirm below starts the game the same way.
						if (this.game.saveVersion == 0) {
							this.screenState = 13;
							this.game.newGame = true;
							this.game.nextStage = 0;
							this.game.stageIndex = 0;
							this.dialogueIndex = 0;
							this.game.level.weaponIndex = 1;
							this.game.playTimer = 0;
							this.loadingProgress = 0;
							if (this.game.saveData != null) {
								try {
									this.game.saveProgress();
									break dispatch;
								} catch (Exception e) {
									e.printStackTrace();
									break dispatch;
								}
							}
							break;
						}
						if (this.game.saveVersion == 1) {
							this.subState = 2;
							break dispatch;
						}
						break;
					case 1:
						// Continue skips the prologue by starting the loader already at its
						// target, and keeps the saved level (newGame = false).
						this.transitionKind = 1;
						this.loadingProgress = this.loadingTarget;
						this.game.newGame = false;
						this.game.playTimer = 0;
						this.screenState = 13;
						break dispatch;
					case 2:
						this.screenState = 17;
						this.returnTarget = 0;
						break dispatch;
					case 3:
						this.screenState = 16;
						loadHelpText();
						this.pageIndex = 0;
						this.returnTarget = 0;
						break dispatch;
					case 4:
						this.screenState = 15;
						this.pageIndex = 0;
						this.returnTarget = 0;
						break dispatch;
					// Stops the game loop before destroying the MIDlet.
					case 5:
						this.game.running = false;
						midlet.destroy();
						break;
					default:
						break;
					}
					return;
				}
				if (this.subState == 2) {
					this.screenState = 13;
					this.subState = 0;
					this.loadingProgress = 0;
					this.game.newGame = true;
					this.game.nextStage = 0;
					this.game.stageIndex = 0;
					this.dialogueIndex = 0;
					this.game.level.weaponIndex = 1;
					this.game.playTimer = 0;
					if (this.game.saveData != null) {
						try {
							this.game.saveProgress();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
				}
				break;
			}
			// Back dismisses the new-game question.
			if (TouchInput.isJustPressed(131072) && this.subState == 2) {
				resetCursor();
				return;
			}
			break;
		case 7:
			if (TouchInput.isJustPressed(16400)) {
				switch (this.subState) {
				case 1:
					if (this.buyCounts[this.slotCursor] > 0) {
						this.buyCounts[this.slotCursor]--;
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(32832)) {
				switch (this.subState) {
				case 1:
					// A unit is added only while money minus the pending total still covers one
					// more, and counts stop at 99. If not even one unit can be bought, subState 3
					// offers the purchase screen.
					if (this.buyCounts[this.slotCursor] < 99) {
						if (this.game.level.scoreBoard[2] - this.totalCost >= this.selectPrices[this.slotCursor]) {
							this.buyCounts[this.slotCursor]++;
							break;
						}
						if (this.buyCounts[this.slotCursor] == 0) {
							this.subState = 3;
						}
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(4100)) {
				switch (this.subState) {
				case 0:
					if (this.slotCursor > 0) {
						this.slotCursor--;
						// Keeps the cursor inside a four-row window: moving above scrollTop
						// scrolls up, and moving past scrollTop + 3 scrolls down.
						if (this.scrollTop > this.slotCursor) {
							this.scrollTop = this.slotCursor;
						}
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(8448)) {
				switch (this.subState) {
				case 0:
					if (this.slotCursor < this.selectIds.length - 1) {
						this.slotCursor++;
						if (this.scrollTop + 3 < this.slotCursor) {
							this.scrollTop = this.slotCursor - 3;
						}
					}
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(327712)) {
				switch (this.subState) {
				case 0:
					// The quantity page opens only when one unit is affordable.
					if (this.game.level.scoreBoard[2] >= this.selectPrices[this.slotCursor]) {
						this.subState = 1;
						break;
					}
					this.subState = 3;
					break;
				case 1:
					// Pays the total, adds each bought kind to the slots and its count to the
					// stock, and clears the counts.
					if (this.totalCost > 0) {
						this.game.level.scoreBoard[2] -= this.totalCost;
						for (int i = 0; i < this.selectIds.length; i++) {
							if (this.buyCounts[i] > 0) {
								addItemSlot(this.selectIds[i]);
								addItemCount(this.selectIds[i], this.buyCounts[i]);
								this.buyCounts[i] = 0;
							}
						}
						this.subState = 2;
					}
					break;
				case 2:
					this.subState = 0;
					break;
				// The money message leads to the purchase screen for item 3, which returns to the
				// shop's first subState.
				case 3:
					this.subState = 0;
					pushState(this.game.screenState, this.screenState, 0, this.subRow, 0, 0, 3);
					break;
				default:
					break;
				}
			} else if (TouchInput.isJustPressed(131072)) {
				switch (this.subState) {
				// Leaving the shop resumes play and frees the count array.
				case 0:
					this.game.screenState = 2;
					this.screenState = 0;
					this.frameCounter = 0;
					this.subRow = 0;
					this.purchaseIndex = 0;
					this.slotCursor = 0;
					this.scrollTop = 0;
					this.buyCounts = null;
					break;
				case 1:
				case 2:
					this.subState = 0;
					break;
				case 3:
					this.subState = 0;
					pushState(this.game.screenState, this.screenState, 0, this.subRow, 0, 0, 3);
					break;
				default:
					break;
				}
			}
			if (TouchInput.isHeld(32832)) {
				switch (this.subState) {
				case 1:
					if (this.holdCounter < 20) {
						this.holdCounter++;
					}
					if (this.buyCounts[this.slotCursor] < 99 && this.holdCounter > 10
							&& this.game.level.scoreBoard[2] - this.totalCost >= this.selectPrices[this.slotCursor]) {
						this.buyCounts[this.slotCursor]++;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isHeld(16400)) {
				if (this.holdCounter < 20) {
					this.holdCounter++;
				}
				switch (this.subState) {
				case 1:
					if (this.buyCounts[this.slotCursor] > 0 && this.holdCounter > 10) {
						this.buyCounts[this.slotCursor]--;
					}
					break;
				default:
					break;
				}
				return;
			}
			this.holdCounter = 0;
			return;
		case 8:
			if (TouchInput.isJustPressed(131072)) {
				// Back and confirm do the same thing. subState 4 adds the hero bonuses and opens
				// the status screen; any other subState adds the weapon bonuses to sprite 41 and
				// opens its stats screen. Both save the game.
				switch (this.subState) {
				case 4:
					this.screenState = 20;
					this.game.level.sprites[0][0].stats[6] += this.levelUpBonuses[1][0];
					this.game.level.sprites[0][0].stats[5] += this.levelUpBonuses[1][0];
					this.game.level.sprites[0][0].stats[8] += this.levelUpBonuses[1][1];
					this.game.level.sprites[0][0].stats[7] += this.levelUpBonuses[1][1];
					this.game.level.sprites[0][0].params[0] += this.levelUpBonuses[1][2];
					this.game.level.sprites[0][0].params[1] += this.levelUpBonuses[1][3];
					saveGame();
					resetCursor();
					return;
				default:
					this.screenState = 1;
					this.game.level.sprites[41][0].params[0] += this.levelUpBonuses[0][0];
					this.game.level.sprites[41][0].params[3] += this.levelUpBonuses[0][1];
					this.game.level.sprites[41][0].params[4] += this.levelUpBonuses[0][2];
					saveGame();
					this.subState = 0;
					this.subRow = 0;
					return;
				}
			}
			if (TouchInput.isJustPressed(327712)) {
				switch (this.subState) {
				case 4:
					this.screenState = 20;
					this.game.level.sprites[0][0].stats[6] += this.levelUpBonuses[1][0];
					this.game.level.sprites[0][0].stats[5] += this.levelUpBonuses[1][0];
					this.game.level.sprites[0][0].stats[8] += this.levelUpBonuses[1][1];
					this.game.level.sprites[0][0].stats[7] += this.levelUpBonuses[1][1];
					this.game.level.sprites[0][0].params[0] += this.levelUpBonuses[1][2];
					this.game.level.sprites[0][0].params[1] += this.levelUpBonuses[1][3];
					saveGame();
					resetCursor();
					return;
				default:
					this.screenState = 1;
					this.game.level.sprites[41][0].params[0] += this.levelUpBonuses[0][0];
					this.game.level.sprites[41][0].params[3] += this.levelUpBonuses[0][1];
					this.game.level.sprites[41][0].params[4] += this.levelUpBonuses[0][2];
					saveGame();
					this.subState = 0;
					this.subRow = 0;
					return;
				}
			}
			break;
		case 9:
			if (TouchInput.isJustPressed(4100)) {
				switch (this.subState) {
				case 0:
					if (this.slotCursor > 0) {
						this.slotCursor--;
						this.subRow = 0;
						this.slideX = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(8448)) {
				switch (this.subState) {
				case 0:
					// Four skills, rows 0 to 3; each move restarts the description scroll.
					if (this.slotCursor < 3) {
						this.slotCursor++;
						this.subRow = 0;
						this.slideX = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(131072)) {
				this.screenState = 11;
				this.subRow = 0;
				this.purchaseIndex = 0;
				this.slotCursor = 0;
				this.scrollTop = 0;
				this.slideX = 0;
				return;
			}
			break;
		case 10:
			if (TouchInput.isJustPressed(4100)) {
				if (this.pauseMenuCursor > 0) {
					this.pauseMenuCursor--;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(8448)) {
				// The cursor bound comes from the row count in menuLayout[0].
				if (this.pauseMenuCursor < this.menuLayout[0] - 1) {
					this.pauseMenuCursor++;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(327712)) {
				switch (this.pauseMenuCursor) {
				case 0:
					this.game.screenState = 2;
					this.screenState = 0;
					break dispatch;
				case 1:
					// The current screen is recorded before the map screen opens.
					this.savedScreen = this.game.screenState;
					this.savedScreenState = this.screenState;
					this.game.screenState = 6;
					this.game.map.centerOn(this.game.stageIndex);
					break dispatch;
				case 2:
					// Opens the shop with the fixed item rows and fresh zero counts.
					this.savedScreen = this.game.screenState;
					this.savedScreenState = this.screenState;
					this.screenState = 7;
					this.slotCursor = 0;
					this.subState = 0;
					this.scrollTop = 0;
					this.animTick = 0;
					this.selectPrices = null;
					this.selectIds = null;
					this.buyCounts = null;
					this.selectPrices = this.basePrices;
					this.selectIds = this.selectableIds;
					this.buyCounts = new int[this.selectIds.length];
					break dispatch;
				case 3:
					this.screenState = 17;
					this.returnTarget = 1;
					break dispatch;
				case 4:
					this.screenState = 16;
					loadHelpText();
					this.pageIndex = 0;
					this.returnTarget = 1;
					break dispatch;
				case 5:
					// Returns to the loading bar and resets the stages, sprites and slots.
					clear();
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(131072)) {
				this.game.screenState = 2;
				this.screenState = 0;
				return;
			}
			break;
		case 11:
			if (TouchInput.isJustPressed(4100)) {
				if (this.menuCursor > 0) {
					this.menuCursor--;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(8448)) {
				if (this.menuCursor < 4) {
					this.menuCursor++;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(327712)) {
				// Entries 0 to 4 open the status, sprite-41 stats, skills, backpack and purchase
				// screens.
				switch (this.menuCursor) {
				case 0:
					this.screenState = 20;
					this.subState = 0;
					this.slotCursor = 0;
					this.game.level.updateStatus();
					break dispatch;
				case 1:
					this.screenState = 1;
					break dispatch;
				case 2:
					this.screenState = 9;
					break dispatch;
				case 3:
					this.screenState = 2;
					this.slotCursor = 0;
					this.scrollTop = 0;
					this.subRow = 0;
					this.animTick = 0;
					break dispatch;
				case 4:
					this.screenState = 4;
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(131072)) {
				this.game.screenState = 2;
				this.screenState = 0;
				return;
			}
			break;
		case 12:
			// The title reacts only while the prompt is showing.
			if (TouchInput.isJustPressed(32) && this.titlePhase == 1) {
				this.titlePhase = 2;
				return;
			}
			break;
		case 13:
			// On a scrolling page a press jumps to the end of the scroll at 330. On a waiting page
			// it moves to the next subState and restarts the timer: 1 goes to page 2, and 3 goes
			// to 4, which ends the prologue.
			if (TouchInput.isJustPressed(262176)) {
				switch (this.subState) {
				case 0:
				case 2:
					if (this.loadingProgress < 330) {
						this.loadingProgress = 330;
						break dispatch;
					}
					break;
				case 1:
				case 3:
					this.subState++;
					this.loadingProgress = 0;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 14:
			return;
		case 15:
			if (TouchInput.isJustPressed(16400)) {
				if (this.pageIndex > 0) {
					this.pageIndex--;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(32832)) {
				if (this.pageIndex < this.creditsText.length - 1) {
					this.pageIndex++;
					return;
				}
				break;
			}
			// Back returns to the main menu only on a frame without the 262176 press.
			if (!TouchInput.isJustPressed(262176) && TouchInput.isJustPressed(131072)) {
				this.screenState = 5;
				return;
			}
			break;
		case 16:
			if (TouchInput.isJustPressed(16400)) {
				if (this.pageIndex > 0) {
					this.pageIndex--;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(32832)) {
				if (this.pageIndex < this.helpText.length - 1) {
					this.pageIndex++;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(131072)) {
				if (this.returnTarget == 0) {
					this.screenState = 5;
				} else if (this.returnTarget == 1) {
					this.screenState = 10;
				}
				// The help pages are freed when the screen is left.
				this.helpText = null;
				return;
			}
			break;
		case 17:
			if (TouchInput.isJustPressed(16400)) {
				// Volume runs from 0 to 3.
				if (this.volumeLevel > 0) {
					this.volumeLevel--;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(32832)) {
				if (this.volumeLevel < 3) {
					this.volumeLevel++;
					return;
				}
				break;
			}
			if (TouchInput.isJustPressed(131072)) {
				if (this.returnTarget == 0) {
					this.screenState = 5;
					return;
				}
				if (this.returnTarget == 1) {
					this.screenState = 10;
					return;
				}
			}
			break;
		case 20:
			// Back from the status screen returns to the category menu.
			if (TouchInput.isJustPressed(131072)) {
				this.screenState = 11;
				this.subRow = 0;
				this.purchaseIndex = 0;
			}
			break;
		case 23:
			return;
		case 24:
			if (TouchInput.isJustPressed(327712)) {
				// Confirm turns sound on at level 2 and back sets it to 0; both go to the title.
				this.volumeLevel = 2;
				this.screenState = 12;
				this.loadPercent = 0;
				return;
			}
			if (TouchInput.isJustPressed(131072)) {
				this.volumeLevel = 0;
				this.screenState = 12;
				this.loadPercent = 0;
				return;
			}
			break;
		case 25:
			if (TouchInput.isJustPressed(4100)) {
				switch (this.subState) {
				case 0:
					// Stages run from 1 to the lower of 11 and maxStage. The window keeps the
					// cursor within scrollTop to scrollTop + 4, and these moves keep scrollTop at
					// 1 or more: moving to stage 6 with scrollTop 1 sets it to 2.
					if (this.game.nextStage > 1) {
						this.game.nextStage--;
						if (this.game.nextStage < this.scrollTop) {
							this.scrollTop = this.game.nextStage;
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(8448)) {
				switch (this.subState) {
				case 0:
					if (this.game.nextStage < 11 && this.game.nextStage < this.maxStage) {
						this.game.nextStage++;
						if (this.game.nextStage > this.scrollTop + 4) {
							this.scrollTop = this.game.nextStage - 4;
							if (this.scrollTop <= 0) {
								this.scrollTop = 1;
							}
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			if (TouchInput.isJustPressed(327712)) {
				switch (this.subState) {
				case 0:
					// If item 5's [0] is below its [1], the purchase page for item 5 opens first;
					// otherwise the chosen stage loads and the game is saved.
					if (this.purchaseStatus[5][0] < this.purchaseStatus[5][1]) {
						pushState(this.game.screenState, this.screenState, this.subState, this.subRow, 9, 0, 5);
						break dispatch;
					}
					this.game.screenState = 5;
					saveGame();
					this.subState = 0;
					this.game.fadingIn = false;
					break;
				default:
					break;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current state in fixed 128 by 160 coordinates. The anchors are MIDP Graphics
	 * flags: 3 is centred both ways, 17 top centre, 20 top left, 33 bottom centre, 36 bottom left
	 * and 40 bottom right.
	 */
	public final void render(Graphics graphics) {
		dispatch: switch (this.screenState) {
		case -2:
			fillRect(0, 0, 128, 160, 16777215);
			// Shows logo entry 1 for the first 12 ticks and entry 0 after that.
			if (this.logoTimer > 12) {
				game.drawImageAt(this.logoImages[0], 64, 80, 3, 0, 0);
			} else {
				game.drawImageAt(this.logoImages[1], 64, 80, 3, 0, 0);
			}
			graphics.setClip(0, 0, 128, 160);
			return;
		case -1:
			drawBar(this.loadPercent);
			drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(this.loadPercent).append("%").toString(), 64,
					this.progressBar[1] - 25, this.colors[3], 17);
			return;
		case 0:
			// With game.screenState 7, a tutorial overlay is drawn in place of the HUD.
			if (this.game.screenState == 7) {
				// Tutorial overlays
				switch (this.subState) {
				case 0:
					switch (this.subRow) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
					case 12:
					case 14:
					case 16:
					case 18:
						// Even subRows up to 18 show hint text subRow / 2, so 0 shows hint 0 and
						// 18 shows hint 9. Odd subRows draw a key bubble near the hero in screen
						// coordinates, which are world x minus camera x.
						drawFrame(this.layout.messageBox, -50, 2, 7);
						drawWrappedLines(graphics, this.controlHints[this.subRow == 0 ? 0 : this.subRow / 2],
								this.layout.messageBox[0] + 4, this.layout.messageBox[1] - 45,
								this.layout.messageBox[2] - 8, 0, 2, this.colors[5], 20);
						break;
					case 1:
						drawBubble(4, this.game.level.sprites[0][0].stats[11] - 15 - this.game.camera.x,
								this.game.level.sprites[0][0].stats[12] - 20);
						break;
					case 3:
						drawBubble(6, this.game.level.sprites[0][0].stats[11] + 50 - this.game.camera.x,
								this.game.level.sprites[0][0].stats[12] - 20);
						break;
					case 5:
						if (this.frameCounter == 0) {
							drawBubble(1, this.game.level.sprites[0][0].stats[11] - 15 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 7:
						if (this.frameCounter == 0) {
							drawBubble(3, this.game.level.sprites[0][0].stats[11] + 50 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 9:
					case 21:
					case 23:
						if (this.frameCounter == 0) {
							drawBubble(2, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 11:
						drawBubble(5, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
								this.game.level.sprites[0][0].stats[12] - 60);
						break;
					case 13:
						if (this.frameCounter == 0) {
							drawBubble(7, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 15:
						if (this.frameCounter == 0) {
							drawBubble(9, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 17:
						if (this.frameCounter == 0) {
							drawBubble(10, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 19:
						if (this.frameCounter == 0) {
							drawBubble(11, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					case 20:
						drawFrame(this.layout.messageBox, -50, 2, 7);
						drawWrappedLines(graphics, this.controlHints[4], this.layout.messageBox[0] + 4,
								this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 8, 0, 2, this.colors[5], 20);
						break;
					case 22:
						drawFrame(this.layout.messageBox, -50, 2, 7);
						drawWrappedLines(graphics, this.controlHints[10], this.layout.messageBox[0] + 4,
								this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 8, 0, 2, this.colors[5], 20);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (this.subRow) {
					case 0:
						// For its first 20 frames the HUD is drawn in its usual place; after that
						// it is drawn shifted by (25, 50), with a blinking power bar and an icon.
						if (this.frameCounter < 20) {
							game.drawImageAt(this.uiImages[1], 0, 0, 0, 0, 0);
							fillRect(this.hpBarRect[0] - 1, this.hpBarRect[1] - 1, this.hpBarRect[2] + 2,
									this.hpBarRect[3] + 2, this.barColors[3]);
							fillRect(this.hpBarRect[0], this.hpBarRect[1], this.hpBarRect[2], this.hpBarRect[3],
									this.barColors[0]);
							fillRect(this.mpBarRect[0] - 1, this.mpBarRect[1] - 1, this.mpBarRect[2] + 2,
									this.mpBarRect[3] + 2, this.barColors[3]);
							fillRect(this.mpBarRect[0], this.mpBarRect[1], this.mpBarRect[2], this.mpBarRect[3],
									this.barColors[1]);
							drawFrame(this.layout.messageBox, -50, 2, 7);
							drawWrappedLines(graphics, this.controlHints[11], this.layout.messageBox[0] + 4,
									this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 8, 0, 2, this.colors[5],
									20);
							break;
						}
						game.drawImageAt(this.uiImages[1], 25, 50, 0, 0, 0);
						fillRect(this.hpBarRect[0] + 24, this.hpBarRect[1] + 49, this.hpBarRect[2] + 2,
								this.hpBarRect[3] + 2, this.barColors[3]);
						fillRect(this.hpBarRect[0] + 25, this.hpBarRect[1] + 50, this.hpBarRect[2], this.hpBarRect[3],
								this.barColors[0]);
						fillRect(this.mpBarRect[0] + 24, this.mpBarRect[1] + 49, this.mpBarRect[2] + 2,
								this.mpBarRect[3] + 2, this.barColors[3]);
						fillRect(this.mpBarRect[0] + 25, this.mpBarRect[1] + 50, this.mpBarRect[2], this.mpBarRect[3],
								this.barColors[1]);
						fillRect(this.powerBarRect[0] + 24, this.powerBarRect[1] + 49, this.powerBarRect[2] + 2,
								this.powerBarRect[3] + 2, this.barColors[3]);
						if (this.blinkPhase > 3) {
							fillRect(this.powerBarRect[0] + 25, this.powerBarRect[1] + 50, this.powerBarRect[2],
									this.powerBarRect[3], this.barColors[2]);
						} else {
							fillRect(this.powerBarRect[0] + 25, this.powerBarRect[1] + 50, this.powerBarRect[2],
									this.powerBarRect[3], 16777215);
						}
						if (this.blinkPhase < 3) {
							game.drawImageAt(this.pictureIcons[1], 105, 69, 0, 0, 0);
							break;
						}
						game.drawImageAt(this.pictureIcons[1], 106, 70, 0, 0, 0);
						break;
					case 1:
						if (this.frameCounter == 0) {
							drawBubble(8, this.game.level.sprites[0][0].stats[11] + 20 - this.game.camera.x,
									this.game.level.sprites[0][0].stats[12] - 60);
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else {
				game.drawImageAt(this.uiImages[1], 0, 0, 0, 0, 0);
				fillRect(this.hpBarRect[0] - 1, this.hpBarRect[1] - 1, this.hpBarRect[2] + 2, this.hpBarRect[3] + 2,
						this.barColors[3]);
				// The fill width is health over maximum times 58, so 150 of 300 draws 29 pixels;
				// nothing is drawn at 0.
				if (this.game.level.sprites[0][0].stats[5] > 0) {
					fillRect(this.hpBarRect[0], this.hpBarRect[1],
							this.game.level.sprites[0][0].stats[5] * this.hpBarRect[2]
									/ this.game.level.sprites[0][0].stats[6],
							this.hpBarRect[3], this.barColors[0]);
				}
				fillRect(this.mpBarRect[0] - 1, this.mpBarRect[1] - 1, this.mpBarRect[2] + 2, this.mpBarRect[3] + 2,
						this.barColors[3]);
				if (this.game.level.sprites[0][0].stats[7] > 0) {
					fillRect(this.mpBarRect[0], this.mpBarRect[1],
							this.game.level.sprites[0][0].stats[7] * this.mpBarRect[2]
									/ this.game.level.sprites[0][0].stats[8],
							this.mpBarRect[3], this.barColors[1]);
				}
				fillRect(this.powerBarRect[0] - 1, this.powerBarRect[1] - 1, this.powerBarRect[2] + 2,
						this.powerBarRect[3] + 2, this.barColors[3]);
				// Power fills as shotTimer over shotInterval and flashes white when full.
				if (this.game.level.shotTimer > 0) {
					if (this.game.level.shotTimer >= this.game.level.shotInterval && this.blinkPhase > 3) {
						fillRect(this.powerBarRect[0], this.powerBarRect[1], this.powerBarRect[2],
								this.powerBarRect[3], 16777215);
					} else {
						fillRect(this.powerBarRect[0], this.powerBarRect[1],
								this.game.level.shotTimer * this.powerBarRect[2] / this.game.level.shotInterval,
								this.powerBarRect[3], this.barColors[2]);
					}
				}
				drawOutlinedText("\u6682\u505c", 1, 158, 36);
				drawOutlinedText("\u80cc\u5305", 127, 158, 40);
			}
			// Boss health bar, blinking while the boss is in state 6
			if (this.game.level.sprites != null && this.game.level.sprites[4] != null
					&& (this.game.level.sprites[4][0].stats[1] != 6 || this.game.level.sprites[4][0].stats[19] < 20
							&& this.game.level.sprites[4][0].stats[19] % 3 != 2)) {
				// Boss bar: 74 pixels scaled by sprite 4's health over its maximum.
				this.fillRect(26, 146, 76, 10, 15704742);
				this.fillRect(27, 147,
						this.game.level.sprites[4][0].stats[5] * 74 / this.game.level.sprites[4][0].stats[6], 8,
						12189708);
			}
			// lastMessage blinks while its timer runs.
			if (this.messageTimer > 0 && this.blinkPhase < 3) {
				drawOutlinedText(this.lastMessage, 64, 80, 33);
				return;
			}
			break;
		case 1:
			drawPanel(1);
			// This screen reads sprite 41 and experience entry 1.
			drawText(new StringBuffer().append("\u7b49\u7ea7: ").append(this.game.level.sprites[41][0].stats[9])
					.toString(), this.textOffsets[0], 30, this.colors[2], 0);
			drawText(new StringBuffer().append("\u7ecf\u9a8c\uff1a ").append(this.game.level.experience[1]).append("/")
					.append(this.game.level.experienceNeeded[1]).toString(), this.textOffsets[0], 50, this.colors[2], 0);
			// Row 0 shows params[0]; rows 1 and 2 show params[3] and params[4] with the suffix
			// statPrefixes[4].
			for (int i = 0; i < 3; i++) {
				if (i == 0) {
					drawText(new StringBuffer().append(this.statPrefixes[0])
							.append(this.game.level.sprites[41][0].params[0]).toString(), this.textOffsets[0],
							this.textOffsets[1] + 0 * this.statLayout[1], this.colors[2], 0);
				} else {
					drawText(new StringBuffer().append(this.statPrefixes[i])
							.append(this.game.level.sprites[41][0].params[i + 2]).append(this.statPrefixes[4])
							.toString(), this.textOffsets[0], this.textOffsets[1] + i * this.statLayout[1],
							this.colors[2], 0);
				}
			}
			drawButtons(1);
			return;
		case 2:
			drawPanel(3);
			// Draws the first two slots, each row itemList[3] pixels below the one before.
			for (int i = 0; i < 2; i++) {
				if (this.itemSlots[i] >= 0) {
					game.drawImageAt(this.uiImages[0], this.layout.itemList[4], this.layout.itemList[5], 0, 0,
							this.layout.itemList[3] * i);
					game.drawImageAt(this.game.spriteManager.propImages[this.itemSlots[i]], this.layout.itemList[4],
							this.layout.itemList[5], 0, 1, this.layout.itemList[3] * i + 1);
					drawText(this.propNames[this.itemSlots[i]], this.layout.itemList[4] + 24,
							this.layout.itemList[5] + this.layout.itemList[3] * i + 2, this.colors[1], 20);
					drawText(new StringBuffer().append("").append(this.game.level.scoreBoard[this.itemSlots[i]]).toString(),
							this.layout.itemList[4] + 80, this.layout.itemList[5] + this.layout.itemList[3] * i + 2,
							this.colors[1], 20);
				}
			}
			drawBevel(this.layout.messageBox, 0, 0);
			// Shows the description of the slot under the cursor.
			if (this.slotCursor < this.itemSlots.length && this.itemSlots[this.slotCursor] != -1) {
				drawWrappedLines(graphics, this.propDescs[this.itemSlots[this.slotCursor]],
						this.layout.messageBox[0] + 5, this.layout.messageBox[1] + 4, this.layout.messageBox[2] - 10,
						0, 2, this.colors[5], 20);
			}
			switch (this.subState) {
			case 0:
			case 1:
				if (this.blinkPhase < 2 && this.itemSlots[this.slotCursor] >= 0) {
					drawRect(this.layout.itemList[4] - 4,
							this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor - 2, 124, 24,
							this.cursorColors[0]);
					drawRect(this.layout.itemList[4] - 3,
							this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor - 1, 122, 22,
							this.cursorColors[1]);
				}
				break;
			case 2:
				// An action menu of two rows beside the slot; subRow picks the highlighted row.
				fillRect(this.layout.itemList[4] + 22, this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor,
						this.layout.actionMenu[0], this.layout.actionMenu[1] << 1, this.layout.actionMenu[2]);
				fillRect(this.layout.itemList[4] + 23,
						this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor + 1,
						this.layout.actionMenu[0] - 2, (this.layout.actionMenu[1] << 1) - 2, this.layout.actionMenu[3]);
				fillRect(this.layout.itemList[4] + 24,
						this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor + 2
								+ this.subRow * this.layout.actionMenu[1],
						this.layout.actionMenu[0] - 4, this.layout.actionMenu[1] - 4, this.layout.actionMenu[2]);
				drawText(this.itemActions[0], this.layout.itemList[4] + 47,
						this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor + 3, this.colors[6], 17);
				drawText(this.itemActions[1], this.layout.itemList[4] + 47,
						this.layout.itemList[5] + this.layout.itemList[3] * this.slotCursor + 3
								+ this.layout.actionMenu[1],
						this.colors[6], 17);
				break;
			case 3:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				switch (this.selectedKind) {
				case 0:
					drawWrappedLines(graphics,
							new StringBuffer().append(this.useMessages[this.selectedKind])
									.append(this.game.level.sprites[0][0].stats[5]).append("/")
									.append(this.game.level.sprites[0][0].stats[6]).toString(),
							this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 45,
							this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
					break;
				case 1:
					drawWrappedLines(graphics,
							new StringBuffer().append(this.useMessages[this.selectedKind])
									.append(this.game.level.sprites[0][0].stats[7]).append("/")
									.append(this.game.level.sprites[0][0].stats[8]).toString(),
							this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 45,
							this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
					break;
				default:
					break;
				}
				break;
			case 4:
				drawFrame(this.layout.quantityBox, 0, 2, 7);
				drawText(new StringBuffer().append(this.useMessages[7]).append(this.totalCost).toString(), 64,
						this.layout.quantityBox[1] + 8, this.colors[5], 17);
				drawText(this.useMessages[8], this.layout.quantityBox[0] + 4, this.layout.quantityBox[1] + 35,
						this.colors[5], 20);
				drawText(new StringBuffer().append("").append(this.quantity).toString(), 92,
						this.layout.quantityBox[1] + 35, this.colors[5], 17);
				game.drawImageAt(this.pictureIcons[2], 60, this.layout.quantityBox[1] + 35, 0, 0, 3);
				game.drawImageAt(this.pictureIcons[3], 110, this.layout.quantityBox[1] + 35, 0, 0, 3);
				break;
			case 5:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawWrappedLines(graphics, new StringBuffer().append(this.useMessages[13]).append(this.totalCost)
						.toString(), this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 45,
						this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
				break;
			case 6:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawWrappedLines(graphics, this.useMessages[12], this.layout.messageBox[0] + 5,
						this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
				break;
			case 7:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				switch (this.selectedKind) {
				case 0:
					drawWrappedLines(graphics,
							new StringBuffer().append(this.useMessages[this.selectedKind + 4])
									.append(this.game.level.sprites[0][0].stats[5]).append("/")
									.append(this.game.level.sprites[0][0].stats[6]).toString(),
							this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 45,
							this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
					break;
				case 1:
					drawWrappedLines(graphics,
							new StringBuffer().append(this.useMessages[this.selectedKind + 4])
									.append(this.game.level.sprites[0][0].stats[7]).append("/")
									.append(this.game.level.sprites[0][0].stats[8]).toString(),
							this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 45,
							this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
					break;
				default:
					drawWrappedLines(graphics, this.useMessages[6], this.layout.messageBox[0] + 5,
							this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
					break;
				}
				break;
			case 9:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawWrappedLines(graphics, this.useMessages[6], this.layout.messageBox[0] + 5,
						this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
				break;
			case 13:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				// subState 13 maps to purchaseMessages[4].
				drawWrappedLines(graphics, this.purchaseMessages[this.subState - 9], this.layout.messageBox[0] + 5,
						this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
				break;
			default:
				break;
			}
			drawButtons(2);
			return;
		case 3:
			if (!this.textDone) {
				drawRect(this.dialogBox[0], this.dialogBox[1], this.dialogBox[2], this.dialogBox[3], this.dialogBox[4]);
				fillRect(this.dialogBox[0] + 1, this.dialogBox[1] + 1, this.dialogBox[2] - 2, this.dialogBox[3] - 2,
						this.dialogBox[5]);
				// Shows three lines starting from scrollOffset.
				if (this.dialogueIndex < this.dialogues.length
						&& this.textIndex < this.dialogues[this.dialogueIndex].length) {
					drawWrappedLines(graphics, this.dialogues[this.dialogueIndex][this.textIndex],
							this.dialogBox[0] + 4, this.dialogBox[1] + 4, this.dialogBox[2] - 8, this.scrollOffset, 3,
							this.colors[4], 0);
				}
				drawBubble(5, 64, this.dialogBox[1] - 10);
				return;
			}
			break;
		case 4:
			if (this.subState < 3) {
				drawPanel(4);
			} else {
				drawPanel(-1);
			}
			switch (this.subState) {
			case 0:
			case 1:
			case 2:
				// The highlight and the pointer follow purchaseIndex at a 26-pixel pitch; the list
				// shows purchaseStatus.length - 2 = 4 items.
				fillRect(1, 46 - this.lineHeight - 1 + this.purchaseIndex * 26, 126, this.lineHeight + 2, 8299951);
				game.drawImageAt(this.pictureIcons[4], 15, 42 - this.lineHeight / 2 + this.purchaseIndex * 26, 24, 0, 0);
				for (int i = 0; i < this.purchaseStatus.length - 2; i++) {
					if (this.purchaseStatus[i][1] == 1) {
						drawOutlinedText(new StringBuffer().append(this.purchaseItems[i][0]).append("  (2\u5143)")
								.toString(), 18, 46 + i * 26, 36);
					} else {
						drawOutlinedText(new StringBuffer().append(this.purchaseItems[i][0]).append("  (2\u5143)")
								.toString(), 18, 46 + i * 26, 36);
					}
				}
				drawOutlinedText(this.buttonLabels[3], 10, this.menuY, 36);
				drawButtons(1);
				if (this.subState == 2) {
					drawFrame(this.layout.messageBox, -60, 2, 7);
					if (this.purchaseStatus[this.purchaseIndex][0] > 0) {
						drawText(this.smsMessages[5], 64, this.layout.messageBox[1] - 40, this.colors[5], 17);
						break dispatch;
					}
					drawText(this.smsMessages[6], 64, this.layout.messageBox[1] - 40, this.colors[5], 17);
					break dispatch;
				}
				break;
			case 9:
				drawOutlinedText(this.purchaseItems[this.purchaseIndex][0], 64, 30, 33);
				// Result page 9 reads purchaseResults[purchaseIndex - 2], so item 4 shows entry 2
				// and item 5 shows entry 3.
				drawWrappedLines(graphics, this.purchaseResults[this.purchaseIndex - 2], 10, 60, 108, 0, 50,
						this.colors[4], 36);
				drawButtons(2);
				break dispatch;
			case 10:
				// Result page 10 reads purchaseResults[purchaseIndex - 4]: item 4 shows entry 0
				// and item 5 shows entry 1.
				drawWrappedLines(graphics, this.purchaseResults[this.purchaseIndex - 4], 10, 10, 108, 0, 50,
						this.colors[4], 0);
				drawButtons(2);
				break;
			default:
				break;
			}
			return;
		case 5:
			drawBackground();
			// The arrows on both sides of the menu entry move 2 pixels with the blink.
			if (this.blinkPhase < 3) {
				game.drawImageAt(this.uiTextImages[2], 97, 37, 17, 0, 0);
				game.drawImageRegion(this.uiTextImages[2], 0, 0, 15, 16, 10, 37, 0, 2, 0, 0);
			} else {
				game.drawImageAt(this.uiTextImages[2], 99, 37, 17, 0, 0);
				game.drawImageRegion(this.uiTextImages[2], 0, 0, 15, 16, 8, 37, 0, 2, 0, 0);
			}
			drawText(this.mainMenu[this.menuIndex], 61, 37, this.colors[5], 17);
			if (this.subState == 2) {
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawText(this.saveLabels[0], 64, this.layout.messageBox[1] - 45, this.colors[5], 17);
				drawText(this.saveLabels[1], this.layout.messageBox[0] + 5, this.layout.messageBox[1] - 4,
						this.colors[5], 36);
				drawText(this.saveLabels[2], this.layout.messageBox[0] + this.layout.messageBox[2] - 5,
						this.layout.messageBox[1] - 4, this.colors[5], 40);
				return;
			}
			break;
		case 7:
			drawTitleBar(0);
			game.drawImageAt(this.pictureIcons[6], 90, 8, 0, 0, 0);
			// The header shows the money left after the pending total.
			drawNumber(graphics, this.game.level.scoreBoard[2] - this.totalCost, 100, 7, this.menuNumImagesXY[1][0],
					this.menuNumImagesXY[1][1], this.menuNumImages[1]);
			game.drawImageAt(this.uiTextImages[0], this.layout.shopTitlePos[0], this.layout.shopTitlePos[1], 0, 0, 0);
			// Rows are drawn from scrollTop, so screen row i shows item i + scrollTop.
			for (int i = 0; i < this.layout.shopList[0] && i < this.selectIds.length; i++) {
				game.drawImageAt(this.uiImages[0], this.layout.shopList[2], this.layout.shopList[3], 0, 0,
						this.layout.shopList[1] * i);
				game.drawImageAt(this.game.spriteManager.propImages[this.selectIds[i + this.scrollTop]],
						this.layout.shopList[2], this.layout.shopList[3], 0, 1, this.layout.shopList[1] * i + 1);
				drawText(this.propNames[this.selectIds[i + this.scrollTop]], this.layout.shopList[4],
						this.layout.shopList[3] + this.layout.shopList[1] * i + 20, this.colors[2], 36);
				drawNumber(graphics, this.selectPrices[i + this.scrollTop], this.layout.shopList[5],
						this.layout.shopList[3] + this.layout.shopList[1] * i + 6, this.menuNumImagesXY[3][0],
						this.menuNumImagesXY[3][1], this.menuNumImages[3]);
			}
			if (this.blinkPhase < 3) {
				drawRect(1, this.layout.shopList[3] + (this.slotCursor - this.scrollTop) * this.layout.shopList[1] - 2,
						126, this.layout.shopCursor[3] + 2, this.layout.shopCursor[4]);
				drawRect(2, this.layout.shopList[3] - 1 + (this.slotCursor - this.scrollTop) * this.layout.shopList[1],
						124, this.layout.shopCursor[3], this.layout.shopCursor[5]);
			}
			drawBevel(this.layout.messageBox, 0, 0);
			drawWrappedLines(graphics, this.propDescs[this.selectIds[this.slotCursor]], this.layout.messageBox[0] + 5,
					this.layout.messageBox[1] + 5, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
			switch (this.subState) {
			case 1:
				drawFrame(this.layout.quantityBox, 0, 2, 7);
				drawText(new StringBuffer().append("\u9700\u8981\u91d1\u5e01").append(this.totalCost).toString(), 64,
						this.layout.quantityBox[1] + 8, this.colors[5], 17);
				drawText("\u8d2d\u4e70\u6570\u91cf", this.layout.quantityBox[0] + 4, this.layout.quantityBox[1] + 35,
						this.colors[5], 20);
				drawText(new StringBuffer().append("").append(this.buyCounts[this.slotCursor]).toString(), 92,
						this.layout.quantityBox[1] + 35, this.colors[5], 17);
				game.drawImageAt(this.pictureIcons[2], 60, this.layout.quantityBox[1] + 35, 0, 0, 3);
				game.drawImageAt(this.pictureIcons[3], 110, this.layout.quantityBox[1] + 35, 0, 0, 3);
				break;
			case 2:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				// subState 2 shows purchaseMessages[1].
				drawText(this.purchaseMessages[this.subState - 1], 64, this.layout.messageBox[1] - 30, this.colors[5],
						17);
				break;
			case 3:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawWrappedLines(graphics, this.goldHint[0], this.layout.messageBox[0] + 5,
						this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 3, this.colors[5], 20);
				break;
			default:
				break;
			}
			drawButtons(2);
			return;
		case 8:
			drawFrame(this.levelUpBox, 0, 5, 7);
			game.drawImageAt(this.pictureIcons[5], 64, 67, 0, 0, 0);
			switch (this.subState) {
			case 4:
				drawText("\u4e3b\u89d2\u7b49\u7ea7\u5347\u7ea7", 64, 30, 16643472, 17);
				// Shows the level before and after: the current level minus 1, then the current
				// level.
				drawText(new StringBuffer().append("\u7b49\u7ea7: ").append(this.game.level.sprites[0][0].stats[9] - 1)
						.toString(), 15, 60, 16643472, 0);
				drawText(new StringBuffer().append(" ").append(this.game.level.sprites[0][0].stats[9]).toString(), 84,
						60, 16643472, 0);
				return;
			default:
				drawText("\u6b66\u5668\u7b49\u7ea7\u5347\u7ea7", 64, 30, 16643472, 17);
				drawText(new StringBuffer().append("\u7b49\u7ea7: ")
						.append(this.game.level.sprites[40 + this.subState][0].stats[9] - 1).toString(), 15, 60,
						16643472, 0);
				drawText(new StringBuffer().append(" ").append(this.game.level.sprites[40 + this.subState][0].stats[9])
						.toString(), 84, 60, 16643472, 0);
				return;
			}
		case 9:
			drawPanel(2);
			if (this.blinkPhase < 3) {
				drawRect(this.layout.shopCursor[0], 24 + this.slotCursor * 26, this.layout.shopCursor[2],
						this.layout.shopCursor[3], this.layout.highlightColors[4]);
				fillRect(this.layout.shopCursor[0] + 1, 25 + this.slotCursor * 26, this.layout.shopCursor[2] - 2,
						this.layout.shopCursor[3] - 2, this.layout.highlightColors[5]);
			}
			for (int i = 0; i < 4; i++) {
				game.drawImageAt(this.skillImages[i], 18, 26 + i * 26, 0, 1, 1);
				drawText(this.skillDescs[i + 4], 45, 26 + i * 26 + 1, this.colors[5], 20);
			}
			// The description is clipped to an 80 by 24 window and starts at x = 104 minus slideX,
			// so it slides left.
			graphics.setClip(24, 136, 80, 24);
			drawText(this.skillDescs[this.slotCursor], 104 - this.slideX, 138, this.colors[5], 0);
			graphics.setClip(0, 0, 128, 160);
			drawButtons(1);
			return;
		case 10:
			// Two nested fills, the second one pixel inside the first.
			for (int i = 0; i < 2; i++) {
				fillRect(this.menuPanelRect[0] + i, this.menuPanelRect[1] + i, this.menuPanelRect[2] - (i << 1),
						this.menuPanelRect[3] - (i << 1), this.bgColors[i]);
			}
			for (int i = 0; i < this.menuLayout[0]; i++) {
				if (this.pauseMenuCursor == i && this.blinkPhase < 3) {
					fillRect(this.menuLayout[2], this.menuLayout[3] + i * this.menuLayout[1], this.menuLayout[4],
							this.menuLayout[5], this.menuLayout[7]);
				} else {
					fillRect(this.menuLayout[2], this.menuLayout[3] + i * this.menuLayout[1], this.menuLayout[4],
							this.menuLayout[5], this.menuLayout[6]);
				}
				drawText(this.pauseMenuItems[i], 64, this.menuLayout[3] + 4 + i * this.menuLayout[1], 16777215, 17);
			}
			drawButtons(2);
			return;
		case 11:
			for (int i = 0; i < 2; i++) {
				fillRect(this.menuPanelRect[0] + i, this.menuPanelRect[1] + i, this.menuPanelRect[2] - (i << 1),
						this.menuPanelRect[3] - (i << 1), this.bgColors[i]);
			}
			for (int i = 0; i < this.characterMenuLayout[0]; i++) {
				if (this.menuCursor == i && this.blinkPhase < 3) {
					fillRect(this.characterMenuLayout[2], this.characterMenuLayout[3] + i * this.characterMenuLayout[1], this.characterMenuLayout[4],
							this.characterMenuLayout[5], this.characterMenuLayout[7]);
				} else {
					fillRect(this.characterMenuLayout[2], this.characterMenuLayout[3] + i * this.characterMenuLayout[1], this.characterMenuLayout[4],
							this.characterMenuLayout[5], this.characterMenuLayout[6]);
				}
				drawText(this.categoryNames[i], 64, this.characterMenuLayout[3] + 4 + i * this.characterMenuLayout[1], 16777215, 17);
			}
			drawButtons(2);
			return;
		case 12:
			drawBackground();
			if (this.titlePhase == 1 && this.blinkPhase < 3) {
				drawText("\u63095\u952e\u7ee7\u7eed", 64, 50, this.colors[5], 17);
				return;
			}
			break;
		case 13:
			if (this.loadingProgress >= this.loadingTarget) {
				// Loader progress shows as tickCount * 4 percent.
				drawBar(this.game.tickCount << 2);
				drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(this.game.tickCount << 2).append("%")
						.toString(), 64, this.progressBar[1] - 25, this.colors[3], 17);
				if (this.game.tickCount > 1 && this.loadingTexts != null
						&& this.loadingTextIndex < this.loadingTexts.length) {
					drawWrappedLines(graphics, this.loadingTexts[this.loadingTextIndex], 5, 15, 118, 0, 8,
							this.colors[3], 0);
					return;
				}
				break;
			}
			fillRect(0, 0, 128, 160, 0);
			switch (this.subState) {
			case 0:
			case 2:
				// Prologue text scrolls up and is revealed a character at a time
				if (this.prologueText != null && this.loadingProgress > 2) {
					// The page rises one pixel per tick from y = 135 and reveals loadingProgress /
					// 2 - 1 characters, so at 100 it sits at y 35 with 49 characters. From 330 on
					// it stays at y -195, the same place the waiting pages use.
					if (this.loadingProgress < 330) {
						drawWrappedText(graphics, this.prologueText[this.subState == 0 ? 0 : this.subState / 2], 5,
								135 - this.loadingProgress, 118, 0, 35, 16777215, 0, this.loadingProgress / 2 - 1);
					} else {
						drawWrappedText(graphics, this.prologueText[this.subState == 0 ? 0 : this.subState / 2], 5,
								-195, 118, 0, 35, 16777215, 0, this.loadingProgress / 2 - 1);
					}
					// A black band keeps the text off the bottom line.
					fillRect(0, 135, 128, 30, 0);
					drawText("\u63095\u952e\u8df3\u8fc7", 64, 155, this.colors[3], 33);
					break dispatch;
				}
				break;
			case 1:
				if (this.prologueText != null) {
					drawWrappedLines(graphics, this.prologueText[0], 5, -195, 118, 0, 35, 16777215, 0);
				}
				fillRect(0, 135, 128, 30, 0);
				drawText("\u63095\u952e\u7ee7\u7eed", 64, 155, this.colors[3], 33);
				break dispatch;
			case 3:
				if (this.prologueText != null) {
					drawWrappedLines(graphics, this.prologueText[1], 5, -195, 118, 0, 35, 16777215, 0);
				}
				fillRect(0, 135, 128, 30, 0);
				drawText("\u63095\u952e\u7ee7\u7eed", 64, 155, this.colors[3], 33);
				break;
			default:
				break;
			}
			return;
		case 14:
			switch (this.waitPhase) {
			case 7:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawWrappedLines(graphics, this.hintText[0], this.layout.messageBox[0] + 5,
						this.layout.messageBox[1] - 45, this.layout.messageBox[2] - 10, 0, 2, this.colors[5], 20);
				break;
			default:
				break;
			}
			return;
		case 15:
			drawTitleBar(3);
			for (int i = 0; i < this.creditsText[this.pageIndex].length; i++) {
				// Lines sit lineHeight + 1 apart from y 30, and arrows show when an earlier or a
				// later page exists.
				drawText(this.creditsText[this.pageIndex][i], 15, 30 + i * (this.lineHeight + 1), 16777215, 0);
			}
			if (this.pageIndex > 0) {
				game.drawImageAt(this.pictureIcons[9], 2, 59, 0, 0, 0);
			}
			if (this.pageIndex < this.creditsText.length - 1) {
				game.drawImageAt(this.pictureIcons[4], 110, 59, 0, 0, 0);
			}
			drawText(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.creditsText.length)
					.toString(), 64, 156, 16777215, 33);
			drawButtons(1);
			return;
		case 16:
			drawTitleBar(2);
			for (int i = 0; i < this.helpText[this.pageIndex].length; i++) {
				drawText(this.helpText[this.pageIndex][i], 15, 30 + i * (this.lineHeight + 1), 16777215, 0);
			}
			if (this.pageIndex > 0) {
				game.drawImageAt(this.pictureIcons[9], 2, 59, 0, 0, 0);
			}
			if (this.pageIndex < this.helpText.length - 1) {
				game.drawImageAt(this.pictureIcons[4], 110, 59, 0, 0, 0);
			}
			drawText(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.helpText.length).toString(),
					64, 156, 16777215, 33);
			drawButtons(1);
			return;
		case 17:
			drawTitleBar(1);
			drawText("\u97f3\u91cf\u8bbe\u7f6e", 64, 60, 16777215, 33);
			for (int i = 0; i < 3; i++) {
				// Bar i is 11 + 10 * i pixels high and is lit while volumeLevel is above i.
				if (this.volumeLevel > i) {
					fillRect(38 + i * 22, 103 - i * 10, 8, 11 + i * 10, 13072699);
				} else {
					fillRect(38 + i * 22, 103 - i * 10, 8, 11 + i * 10, 16643662);
				}
			}
			drawButtons(2);
			return;
		case 20:
			drawPanel(0);
			for (int i = 0; i < 4; i++) {
				drawText(new StringBuffer().append(this.statLabels[i]).append(this.statValues[i]).toString(),
						this.statLayout[2], this.statLayout[3] + this.statLayout[1] * i, this.colors[2], 0);
			}
			drawText(new StringBuffer().append("\u7b49\u7ea7: ").append(this.game.level.sprites[0][0].stats[9])
					.toString(), 10, 24, this.colors[2], 0);
			// The status screen shows experience entry 4, the entry that raises the hero's level.
			drawText(new StringBuffer().append("\u7ecf\u9a8c\uff1a ").append(this.game.level.experience[4]).append("/")
					.append(this.game.level.experienceNeeded[4]).toString(), 10, 124, this.colors[2], 0);
			drawText(new StringBuffer().append("\u91d1\u5e01: ").append(this.game.level.scoreBoard[2]).toString(), 64, 24,
					this.colors[2], 0);
			drawButtons(1);
			break;
		case 22:
			drawFrame(this.layout.messageBox, -50, 2, 7);
			drawText(this.saveLabels[3], 64, this.layout.messageBox[1] - 30, this.colors[5], 17);
			return;
		case 24:
			fillRect(0, 0, 128, 160, 0);
			drawText("\u662f\u5426\u6253\u5f00\u58f0\u97f3", 64, 80, 9795096, 17);
			drawText("\u662f", 10, 138, 9795096, 17);
			drawText("\u5426", 118, 138, 9795096, 17);
			return;
		case 25:
			for (int i = 0; i < this.bgColors.length; i++) {
				fillRect(i, i, 128 - (i << 1), 160 - (i << 1), this.bgColors[i]);
			}
			drawText(this.levelTexts[0], 64, 6, this.colors[1], 17);
			// Draws up to seven stage rows from scrollTop, stopping at maxStage; the pointer sits
			// on row nextStage - scrollTop.
			for (int i = 0; i < 7 && i + this.scrollTop <= this.maxStage; i++) {
				drawText(new StringBuffer().append(this.levelTexts[1]).append(i + this.scrollTop)
						.append(this.levelTexts[2]).toString(), 64, 30 + i * 26, this.colors[1], 17);
			}
			game.drawImageAt(this.pictureIcons[4], 35, 30 + (this.game.nextStage - this.scrollTop) * 26, 24, 0, 4);
			switch (this.subState) {
			case 2:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawText("\u9700\u8981\u5f00\u542f\u4e0a\u4e00\u5173\u5361", 64, this.layout.messageBox[1] - 30,
						this.colors[5], 17);
				break;
			case 3:
			case 4:
				drawFrame(this.layout.messageBox, -50, 2, 7);
				drawText("\u8fd8\u6709\u4e8b\u60c5\u6ca1\u6709\u505a\u5b8c", 64, this.layout.messageBox[1] - 30,
						this.colors[5], 17);
				break;
			default:
				break;
			}
			drawButtons(2);
			return;
		default:
			break;
		}
	}

	/**
	 * Empties the slots of kinds 0 to 2 that have no stock left, and closes the gaps.
	 */
	public final void refreshItemSlots() {
		for (int i = 0; i < this.itemSlots.length; i++) {
			if (this.itemSlots[i] == -1) {
				compactSlots(this.itemSlots, i);
			} else if (this.itemSlots[i] < 3 && this.game.level.scoreBoard[this.itemSlots[i]] <= 0) {
				this.itemSlots[i] = -1;
				compactSlots(this.itemSlots, i);
			}
		}
	}

	private void resetCursor() {
		this.subState = 0;
		this.subRow = 0;
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color) {
		this.game.graphics.setColor(color);
		this.game.graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Every draw helper sets its colour first, because they all share game.graphics.
	 */
	public final void fillRect(int x, int y, int width, int height, int color) {
		this.game.graphics.setColor(color);
		this.game.graphics.fillRect(x, y, width, height);
	}

	/**
	 * Draws up to three nested layers, each one pixel inside the last and shifted by offsetY,
	 * coloured rect[4 + i]; the layer equal to highlight uses rect[7]. levelUpBox has seven
	 * entries and is passed highlight 5, so no layer matches and rect[7] is not read for it.
	 */
	private void drawFrame(int[] rect, int offsetY, int highlight, int highlightColorIndex) {
		for (int i = 0; i < 3 && i < rect.length - 4; i++) {
			if (i == highlight) {
				fillRect(rect[0] + i, rect[1] + i + offsetY, rect[2] - i * 2, rect[3] - i * 2, rect[7]);
			} else {
				fillRect(rect[0] + i, rect[1] + i + offsetY, rect[2] - i * 2, rect[3] - i * 2, rect[i + 4]);
			}
		}
	}

	/**
	 * Two layers from frameColors[0], the second one pixel inside the first.
	 */
	private void drawBevel(int[] rect, int unusedX, int unusedY) {
		for (int i = 0; i < this.frameColors.length; i++) {
			fillRect(rect[0] + i, rect[1] + i, rect[2] - i * 2, rect[3] - i * 2, this.frameColors[0][i]);
		}
	}

	public final void drawRect(int x, int y, int width, int height, int color) {
		this.game.graphics.setColor(color);
		this.game.graphics.drawRect(x, y, width, height);
	}

	public final void drawText(String text, int x, int y, int color, int anchor) {
		this.game.graphics.setColor(color);
		this.game.graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Moves each following entry into an empty slot and stops where the next entry is empty.
	 * Starting at 0, {-1, 1, 3, -1} becomes {1, -1, 3, -1}, then {1, 3, -1, -1}, and stops at
	 * index 2.
	 */
	private static void compactSlots(int[] slots, int start) {
		for (int i = start; i < slots.length && i < slots.length - 1 && slots[i + 1] != -1; i++) {
			if (slots[i] == -1) {
				if (i < slots.length - 1) {
					slots[i] = slots[i + 1];
					slots[i + 1] = -1;
				} else {
					slots[i] = -1;
				}
			}
		}
	}

	/**
	 * Draws four diagonal copies in the outline colour, then the text in white on top.
	 */
	public final void drawOutlinedText(String text, int x, int y, int anchor) {
		drawText(text, x - 1, y + 1, 16725044, anchor);
		drawText(text, x - 1, y - 1, 16725044, anchor);
		drawText(text, x + 1, y + 1, 16725044, anchor);
		drawText(text, x + 1, y - 1, 16725044, anchor);
		drawText(text, x, y, 16777215, anchor);
	}

	/**
	 * 0 draws the left label, 1 the right label, and any other value draws both.
	 */
	public final void drawButtons(int which) {
		if (which == 0) {
			drawOutlinedText(this.buttonLabels[0], 2, this.menuY, 36);
			return;
		}
		if (which == 1) {
			drawOutlinedText(this.buttonLabels[1], 126, this.menuY, 40);
			return;
		}
		drawOutlinedText(this.buttonLabels[0], 2, this.menuY, 36);
		drawOutlinedText(this.buttonLabels[1], 126, this.menuY, 40);
	}

	/**
	 * Fills the two background layers and draws categoryNames[title] at the top; -1 skips the
	 * title.
	 */
	private void drawPanel(int title) {
		for (int i = 0; i < this.bgColors.length; i++) {
			fillRect(i, i, 128 - (i << 1), 160 - (i << 1), this.bgColors[i]);
		}
		if (title != -1) {
			drawText(this.categoryNames[title], 64, 4, 15490911, 17);
		}
	}

	private void drawTitleBar(int title) {
		for (int i = 0; i < this.bgColors.length; i++) {
			fillRect(i, i, 128 - (i << 1), 160 - (i << 1), this.bgColors[i]);
		}
		drawText(this.titleTexts[title], 64, 4, 15490911, 17);
	}

	/**
	 * Line count for fixed-width wrapping: the ceiling of the length over characters per line. 25
	 * characters at 9 per line give 3 lines, and 18 give 2.
	 */
	private int countLines(String text, int width) {
		int perLine = width / this.charWidth;
		int lines;
		if (text.length() % perLine == 0) {
			lines = text.length() / perLine;
		} else {
			lines = text.length() / perLine + 1;
		}
		return lines;
	}

	public final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int startLine,
			int maxLines, int color, int anchor, int visibleChars) {
		graphics.setColor(color);
		int perLine = width / this.charWidth;
		for (int i = 0; i < maxLines; i++) {
			if (perLine * i + perLine > text.length()) {
				if (text.length() - perLine * i <= 0) {
					return;
				}
				if (visibleChars < text.length()) {
					if (perLine * i < visibleChars) {
						graphics.drawSubstring(text, perLine * i, visibleChars - perLine * i, x,
								y + (this.lineHeight + 1) * i, 0);
					}
				} else {
					graphics.drawSubstring(text, perLine * i, text.length() - perLine * i, x,
							y + (this.lineHeight + 1) * i, 0);
				}
			} else if (visibleChars < text.length() && perLine > visibleChars - perLine * i) {
				if (visibleChars - perLine * i > 0) {
					graphics.drawSubstring(text, perLine * i, visibleChars - perLine * i, x,
							y + (this.lineHeight + 1) * i, 0);
				}
			} else {
				graphics.drawSubstring(text, perLine * i, perLine, x, y + (this.lineHeight + 1) * i, 0);
			}
		}
	}

	/**
	 * Cuts the text into chunks of width / charWidth characters, skips startLine chunks and draws
	 * up to maxLines of them, lineHeight + 1 pixels apart. It stops at the first chunk with no
	 * characters left.
	 */
	private void drawWrappedLines(Graphics graphics, String text, int x, int y, int width, int startLine,
			int maxLines, int color, int anchor) {
		graphics.setColor(color);
		int perLine = width / this.charWidth;
		for (int i = 0; i < maxLines; i++) {
			if (perLine * (i + startLine) + perLine > text.length()) {
				if (text.length() - perLine * (i + startLine) <= 0) {
					return;
				}
				graphics.drawSubstring(text, perLine * (i + startLine), text.length() - perLine * (i + startLine), x,
						y + (this.lineHeight + 1) * i, anchor);
			} else {
				graphics.drawSubstring(text, perLine * (i + startLine), perLine, x, y + (this.lineHeight + 1) * i,
						anchor);
			}
		}
	}

	/**
	 * Draws value from the digit strip: for each digit the clip is set to one cell and the strip
	 * is shifted left by the digit times digitWidth. For 345 the count passes 10 and 100 and stops
	 * at 1000, giving 3 digits; then 345 % 1000 yields 3, 345 % 100 yields 4, and 45 % 10 yields
	 * 5. The clip is reset to the full screen at the end.
	 */
	private void drawNumber(Graphics graphics, int value, int x, int y, int digitWidth, int digitHeight, Image digits) {
		this.digitLength = 1;
		this.digitPower = 1;
		for (int i = 0; i < 6; i++) {
			this.digitPower *= 10;
			if (value < this.digitPower) {
				break;
			}
			this.digitLength++;
		}
		for (int i = 0; i < this.digitLength; i++) {
			value %= powerOfTen(10, this.digitLength - i);
			graphics.setClip(x + (digitWidth + 1) * i, y, digitWidth, digitHeight);
			if (this.digitLength - 1 != 0) {
				graphics.drawImage(digits,
						0 - digitWidth * (value / powerOfTen(10, this.digitLength - i - 1)) + x + (digitWidth + 1) * i,
						y, 0);
			} else {
				graphics.drawImage(digits, 0 - digitWidth * value + x + digitWidth * i, y, 0);
			}
		}
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Saves through the canvas and prints any exception instead of passing it on.
	 */
	public final void saveGame() {
		try {
			this.game.saveGame();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// Returns 10 raised to the given exponent; the base argument is not used.
	private static int powerOfTen(int base, int exponent) {
		int result = 1;
		if (exponent == 0) {
			return 1;
		}
		if (exponent >= 1) {
			for (int i = 0; i < exponent; i++) {
				result *= 10;
			}
		}
		return result;
	}

	/**
	 * Goes back to the loading bar: reloads the title images, resets the stage numbers, drops the
	 * sprites and rebuilds the slots. If game.loaded is true, as update sets it during play, the
	 * bar leads to the title rather than the sound question.
	 */
	public final void clear() {
		this.loadPercent = 0;
		this.screenState = -1;
		loadImages();
		this.game.stageIndex = 0;
		this.game.nextStage = 0;
		this.game.level.sprites = null;
		this.itemSlots = null;
		initItemSlots();
	}

	/**
	 * Only kinds 0 and 1 take a slot. The scan stops at a slot already holding the kind, and
	 * otherwise fills the first empty one: {0, -1, -1, -1} with kind 1 becomes {0, 1, -1, -1}.
	 */
	public final void addItemSlot(int kind) {
		if (kind < 2) {
			for (int i = 0; i < this.itemSlots.length && this.itemSlots[i] != kind; i++) {
				if (this.itemSlots[i] == -1) {
					this.itemSlots[i] = kind;
					return;
				}
			}
		}
	}

	/**
	 * Adds to the stock with no upper limit.
	 */
	public final void addItemCount(int kind, int count) {
		this.game.level.scoreBoard[kind] += count;
	}
}
