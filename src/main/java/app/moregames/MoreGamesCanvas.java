/*
 * Shows a "more games" screen on a fixed 208×208 layout. Game and group records come from a
 * bundled binary table and are filtered by id lists read from app properties. setState is the
 * single layout builder: it lays out state 1 (language picker), 2 (a group's game list), 3 (one
 * game's detail view), the message states and the number-entry states 10–12, and every draw in
 * paint reads the geometry it computed. startWorker creates an AnimationThread, queues its task 4
 * and shows state 0, a loading bar fed by initScreen's thirteen progress steps. update is called
 * repeatedly to count down worker timeouts, apply choices posted in pendingKind/pendingChoice and
 * toggle animation phases. handleAction turns actions into state changes, and mergeGames folds
 * worker-supplied records and group lists into entries and groups.
 */
package app.moregames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import app.core.AppUtils;
import app.core.GameCanvas;

// More Games screen: game groups as lists, a detail view per game, link/info messages and number entry.
public class MoreGamesCanvas extends GameCanvas{
	private int errorCode=-1; // result of the number request, read in state 12
	/**
	 * Padding around framed rows and titles: a quarter of lineHeight when lineHeight exceeds 10,
	 * otherwise half of it; for example 16 gives 4 and 8 gives 4.
	 */
	private int itemPadding;
	/**
	 * Style indices into DrawHelper.sizeTable. Zero means "not chosen yet", so initScreen picks a
	 * style only while the value is 0, and destroy resets both to 0 so the next initScreen chooses
	 * again.
	 */
	private byte fontStyle=0;
	private byte textStyle=0;
	// guards the worker's wait/notify handshake
	private final Object lock=new Object();
	// groupIndex/itemIndex track which game is displayed; selectedItem is the cursor row.
	private int groupIndex=-1, itemIndex=0;
	/**
	 * Direction of the last group step. A detail view reached by stepping (either flag set) skips
	 * entries with nothing to show in the same direction, and makes back and next/previous act on
	 * groups. When both flags are false, the detail was opened from the list.
	 */
	private boolean movingForward=true, movingBackward=false;
	/**
	 * Maps an id to its Object[] record. As used here: [0] id, [1] name, [2] description or row
	 * label, [3] link or code, [4] icon (resource path, later an Image), [5] preview (resource
	 * path, "" fetch marker, byte[] or Image), [6] "1" when a group is shown directly as one
	 * detail view, [7] a "1" flag that protects a record from being replaced.
	 */
	public Hashtable entries;
	/**
	 * Link opened by action 1 in state 4; set from [3] of the group or the game just before
	 * entering state 4 or 5.
	 */
	private String selectedUrl;
	private Command okCommand, backCommand;
	/**
	 * True only when both the decoded link and the image address are non-empty. While true, empty
	 * [2] and [5] values of unflagged records are kept as "" so the worker can fill them.
	 */
	public boolean hasLink=false;
	private AnimationThread worker;
	/**
	 * When set, the next update call clears it and rebuilds the detail view, but only if that view
	 * is still showing the worker's current entry.
	 */
	private boolean pendingRefresh;
	/**
	 * State 0 draws loadProgress out of loadSteps; startWorker sets loadSteps to 13, matching the
	 * thirteen increments in initScreen.
	 */
	private int loadSteps, loadProgress;
	// groups[i][0] is the group id, the rest are the ids of its games
	private String [][]groups;
	private final byte menuPadding=12;
	public TextBox numberBox;
	/**
	 * The constructor sets this to false. It gates the number-entry states 10–12, onCommand, and
	 * the extra text block in the detail view.
	 */
	private boolean numericMode=true;
	private int offsetX, offsetY;
	private int labelWidth;
	private String inputPrompt;
	/**
	 * Position and size of the listItems text block that the detail view draws under the preview
	 * when numericMode is on.
	 */
	private int listTop, listWidth, listHeight;
	private int []listX;
	private String []listItems;
	/**
	 * Becomes true once the state 9 message has been acknowledged, so later moves to states 7 and
	 * 8 go straight there instead of through state 9.
	 */
	private boolean adShown=false;
	/**
	 * Id of the group record that is kept even without games and that gets an own row
	 * (hasOwnEntry) in its list.
	 */
	private String homeId;
	/**
	 * Rows appended after a group's games in state 2, in this order: games, then the own row, then
	 * the extra row. handleAction counts back from rowsText.length using this order.
	 */
	private boolean hasOwnEntry, hasExtraEntry;
	private String []helpLines;
	private int helpTop, helpWidth, helpHeight;
	private int []helpX;
	private boolean showHelp;
	private boolean blink=false;
	private int blinkCounter=0;
	/**
	 * Per-row layout for states 1 and 2: wrapped label lines, optional icon, text x position and
	 * row height (the taller of the text block and the tallest icon).
	 */
	private String[][] rowsText;
	private Image []rowIcons;
	private int[] rowX, rowHeights;
	/**
	 * selectedItem is the cursor row, scrollRow is the first drawn row, scrollLimit is the y a
	 * drawn row must not pass, and contentTop is the y of the first drawn row.
	 */
	private int selectedItem, scrollRow, scrollLimit, contentTop;
	private int []titleX;
	private String []titleLines;
	/**
	 * Geometry of the detail and message text box; firstLine and visibleLines select which
	 * titleLines are drawn, starting at textY.
	 */
	private int textIndent, boxWidth, boxTop, boxBottom, boxLeft, firstLine, visibleLines, textY;
	private int rowSpacing, lineGap, titleTop, titleHeight, lineHeight, fontHeight;
	private int sideMargin, iconX, iconWidth, iconHeight;
	private boolean canScrollUp, canScrollDown, scrollable;
	/**
	 * State that message and progress states return to, saved before they are entered.
	 */
	public byte returnState;
	/**
	 * pendingState is where state 9 continues once acknowledged. pendingKind and pendingChoice are
	 * posted from outside and consumed once by update: kind 0 pairs with state 7, kind 1 with
	 * state 8 and kind 2 with state 3.
	 */
	public byte pendingState = -1, pendingKind= -1, pendingChoice = -1;
	private Image arrowImage, footerLeftImage, footerRightImage, scrollArrowImage;
	private boolean animPhase=false;
	private int animCount=0;
	/**
	 * The arrow image holds a left and a right arrow side by side, each arrowHalfWidth wide.
	 * markerSize is the size of the text-box scroll triangle drawn in paint.
	 */
	private int arrowHalfWidth, arrowHeight, markerSize;
	/**
	 * The scroll arrow image holds two arrows stacked, each scrollArrowHeight tall. Drawing at y
	 * shows the upper one; drawing at y-scrollArrowHeight shows the lower one.
	 */
	private int scrollArrowWidth, scrollArrowHeight;
	public Image cornerImage, segmentImage, placeholderImage, borderImage, selectedBorderImage;
	/**
	 * Corner images are used as 2×2 sheets of corner tiles, so the tile size is half the image
	 * width; a tile is picked by offsetting the draw position by one tile and clipping.
	 */
	private int cornerSize, borderSize;
	private int segmentWidth, segmentHeight;
	private Image previewImage;
	private int previewX, previewY, dialogX, dialogY, dialogWidth, dialogHeight;
	private boolean isCurrent, usingPlaceholder;
	private int footerLeftX, footerRightX, bottomY, footerWidth, arrowY, markerX;

	/**
	 * Normalised to exactly "off", "wap" or "static"; "off" makes hasGames false.
	 */
	private String adMode; // off/wap/static
	private String moreGamesUrl=null;

	public boolean isReady(){return true;}

	public MoreGamesCanvas() {
		super();
		// The mode value is decoded and compared case-insensitively; null, empty or any other
		// value falls back to "off".
		String adModeKey = (String) AppUtils.getValue(33, true);
		adMode = AppUtils.DrawHelper.platform.decode(adModeKey);

		if (adMode == null || adMode.length() == 0)
			adMode = "off";
		else if ("wap".equals(adMode.toLowerCase()))
			adMode = "wap";
		else if ("static".equals(adMode.toLowerCase()))
			adMode = "static";
		else
			adMode = "off";

		// Loaded here so that hasGames can answer before startWorker or initScreen run.
		loadGames();
		numericMode = false;
		// Address shown in the state 5 message; in static mode, a non-empty value also enables the
		// help overlay.
		moreGamesUrl = AppUtils.DrawHelper.getProperty(AppUtils.getValue(48, true));
	}
	
	// Builds the entries table from the bundled data and the group list from the app properties,
	// keeping only ids that exist in entries.
	public void loadGames(){
		// Read once; trimmed so it compares equal to ids taken from the bundled table.
		if(homeId==null){
			homeId = AppUtils.DrawHelper.getProperty(AppUtils.getValue(47, true));
			if(homeId!=null) homeId=homeId.trim();
		}
		// entries is built only once; destroy clears it and calls loadGames again to rebuild it
		// from the bundled data.
		if(entries==null){
		entries=new Hashtable();
		// Table 1 holds game records. Empty [2] becomes null so later null checks treat it as
		// absent, and [3] is replaced by the property it names.
		Object []entryArrays=(Object[])AppUtils.loadBin(1,"/gs_moregames.bin", "common");
		
		for(int i=0;i<entryArrays.length;i++){
			Object[] data = (Object[])entryArrays[i];
			if("".equals(data[2]))data[2] = null;
			data[3] = AppUtils.DrawHelper.getProperty(data[3]);
			entries.put(data[0],data);
		}
			// Table 2 holds group records. A group is kept only if its game-list property (key:
			// string 30 followed by the group id) names at least one id already in entries, or it
			// is the home group. For example, the list "a,x" with only "a" known keeps the group.
			Object []entryArrays2=(Object[])AppUtils.loadBin(2,"/gs_moregames.bin", "common");
			
		for(int i=0;i<entryArrays2.length;i++){
			Object[] data = (Object[])entryArrays2[i];
			if("".equals(data[2]))data[2] = null;
			data[3] = AppUtils.DrawHelper.getProperty(data[3]);
			String text = (String) AppUtils.getValue(30, true);
			String strResult=AppUtils.DrawHelper.getProperty(text+data[0]);
			Vector split=new Vector();
				if(strResult!=null){
					Vector split2 = AppUtils.split(strResult, ',');					
					for(int j=0;j<split2.size();j++)
						if(entries.containsKey(split2.elementAt(j)))split.addElement(split2.elementAt(j));
				}
			// the home group is kept even without any listed games
			if(data[0].equals(homeId)||split.size()>0)entries.put(data[0],data);
		}
		}
		
		// Builds groups once from the comma-separated property named by string 46, in that order.
		if(groups==null){
			String str = AppUtils.DrawHelper.getProperty(AppUtils.getValue(46, true));
			if(str!=null){
			Vector split2 = AppUtils.split(str,',');
				// The index advances only when an element is kept, so two unknown ids in a row are
				// both removed.
				for(int i=0;i<split2.size();){
					if(!entries.containsKey(split2.elementAt(i))){
						split2.removeElementAt(i);
					}else {
					i++;
				}
				}
				for(int i=0;i<split2.size();i++)
					if(!entries.containsKey(split2.elementAt(i))){
						split2.removeElementAt(i);
					}
			
			groups = new String[split2.size()][];
				for(int i=0;i<split2.size();i++){
						String name = (String) split2.elementAt(i);
						// A group flagged "1" in [6] gets only its own id, and nextGroup opens it
						// as a single detail view. Other groups get their known game ids after the
						// group id, e.g. {"g1","a","b"}.
						if ("1".equals(((Object[])entries.get(name))[6])) {
							groups[i] = new String[1];
							groups[i][0]=name;
						} else {
							String text = (String) AppUtils.getValue(30, true);
							String strResult=AppUtils.DrawHelper.getProperty(text+name);
							Vector games = new Vector();

							if(strResult!=null){
							Vector items = AppUtils.split(strResult, ',');
							for(int j=0;j<items.size();j++){
								if(entries.containsKey(items.elementAt(j)))
										games.addElement(items.elementAt(j));
								}
							}
					
							 groups[i] = new String[games.size()+1];
							 groups[i][0]=name;
							for(int j=0;j<games.size();j++){
									groups[i][j+1]=(String)games.elementAt(j);
							}
					}
				}
			}
		}
	}
	
	public boolean hasGames() {
		// False in "off" mode or when no group survived filtering; startWorker returns early in
		// that case, so no worker is created.
		return !"off".equals(adMode)&&groups!=null&&groups.length>0;
	}

	public void initScreen(){

		// Each loadProgress increment below is one of the 13 steps drawn by the state 0 bar. Any
		// exception inside the outer try stops setup silently and leaves the screen in state 0.
		loadGames();
		loadProgress++;
		try{
		// preview box size from string 34 as "width x height"
		String cellData = (String)AppUtils.getValue(34, true);
			try{
		// String 34 has the form "width x height", e.g. "176x120" gives dialogWidth 176 and
		// dialogHeight 120. A malformed value leaves the previous sizes in place.
		dialogWidth=Integer.parseInt(cellData.substring(0, cellData.indexOf('x')));
		dialogHeight=Integer.parseInt(cellData.substring(cellData.indexOf('x')+1,cellData.length()));
			}catch(Exception e){}

		loadProgress++;
		// Images are fetched only when null, so a second initScreen reuses them; destroy nulls
		// them to force a reload.
		if(arrowImage==null)arrowImage = (Image) AppUtils.getValue(38, true);
		arrowHalfWidth=arrowImage.getWidth()/2;
		arrowHeight=arrowImage.getHeight();

		loadProgress++;
		if(scrollArrowImage==null)scrollArrowImage = (Image) AppUtils.getValue(37, true);		
		scrollArrowWidth=scrollArrowImage.getWidth();
		scrollArrowHeight=scrollArrowImage.getHeight()/2;

		loadProgress++;
		if(footerLeftImage==null)footerLeftImage = (Image) AppUtils.getValue(35, true);
		
		loadProgress++;
		if(footerRightImage==null)footerRightImage = (Image) AppUtils.getValue(40, true);
		
		loadProgress++;
		if(borderImage==null){
			borderImage = (Image) AppUtils.getValue(32, true);
			// borderSize is derived only when the image is loaded here, because drawFrame uses it
			// as the tile size of this 2×2 corner sheet.
			borderSize=borderImage.getWidth()/2;
		}

		loadProgress++;
		if(selectedBorderImage==null)selectedBorderImage = (Image) AppUtils.getValue(41, true);
		
		loadProgress++;
		if(cornerImage==null){
			cornerImage = (Image) AppUtils.getValue(25, true);
			cornerSize=cornerImage.getWidth()/2;
		}

		loadProgress++;
		// The footer row is as tall as the taller footer image; bottomY, the top of that row,
		// bounds text boxes and lists.
		int footerHeight=footerLeftImage.getHeight()>footerRightImage.getHeight()?footerLeftImage.getHeight():footerRightImage.getHeight();
		footerWidth=footerLeftImage.getWidth()>footerRightImage.getWidth()?footerLeftImage.getWidth():footerRightImage.getWidth();
		bottomY=208-footerHeight;
		footerLeftX=0;
		footerRightX=208-footerRightImage.getWidth();

		loadProgress++;
		// Styles are chosen only once per life cycle; destroy resets them to 0.
		if(textStyle==0)
		textStyle=(byte)AppUtils.DrawHelper.chooseStyle(new int [] {12,4},6);

		loadProgress++;
		if(fontStyle==0)
		fontStyle=(byte)AppUtils.DrawHelper.chooseStyle(new int [] {22,15},10);
		loadProgress++;
		fontHeight=AppUtils.DrawHelper.sizeTable[textStyle];
		lineHeight=AppUtils.DrawHelper.sizeTable[fontStyle];
		if(lineHeight>10)
		itemPadding=lineHeight/4;
		else itemPadding=lineHeight/2;
		// The triangle grows with the text font, e.g. fontHeight 12 gives markerSize 5.
		markerSize=fontHeight/2-1;
		String adUrl = (String) AppUtils.getValue(27, true);
		String content=null;
		if(adUrl!=null){
			content = AppUtils.DrawHelper.platform.decode(adUrl);
		}
		
		String imageUrl=AppUtils.DrawHelper.platform.decode((String) AppUtils.getValue(36, true));

		// The link requires a non-empty decoded link other than "off" and a non-empty image
		// address.
		if(content!=null&&content.length()!=0&&!content.toLowerCase().equals("off")&&imageUrl!=null&&imageUrl.length()!=0){
			hasLink=true;
		}
		else hasLink=false;

		// worker must already exist; startWorker creates it before queuing the task that leads
		// here.
		if(hasLink)worker.setImageUrl(imageUrl);

		String linkText=(String) AppUtils.getValue(44, true);

		worker.setLinkUrl(content);
		worker.setLinkText(linkText);
		if(okCommand==null) okCommand = new Command("Ok", Command.OK, 1);
		if(backCommand==null) backCommand = new Command("Back", Command.BACK, 1);
		
		loadProgress++;
		// Language choice: with no platform locale, the configured language is used, or the picker
		// (state 1) opens if none is set. A differing platform locale is adopted only if it is one
		// of the six listed codes; otherwise the picker opens. returnState 1 lets message states
		// come back to the picker.
		String configuredLang=AppUtils.language;
		String nativeLang = AppUtils.DrawHelper.platform.getLocale();
		if(nativeLang == null) {

			if(configuredLang!=null) {
					reloadLocalized();
					nextGroup();
				}
			else {
				returnState = 1;
				setState((byte)1);	
			}
		}
		else {
			if(!nativeLang.equals(configuredLang)) {
				String[] tmp = AppUtils.toStringArray(AppUtils.split("pt,en,fr,it,de,es", ','));

				int index = -1;
				for(int i=0;i<tmp.length;i++) {
					if(tmp[i].equals(nativeLang)) {
						index=i;
						// Setting i past the end stops the search at the first match.
						i=tmp.length;
					}
				}
				if(index==-1) {
					returnState = 1;
					setState((byte)1);
				}
				else {
					AppUtils.language = tmp[index];
					reloadLocalized();
					nextGroup();
				}
			}
			else {
				reloadLocalized();
				nextGroup();
		}
		}
	}catch(Exception e){
			}
	}
	public void startWorker(Object []params){
		if(!hasGames()) return;
		// Returns before creating the worker when there is nothing to show.
		System.gc();

		// The segment image is loaded here rather than in initScreen because the state 0 bar is
		// drawn while initScreen is still running.
		if(segmentImage==null){
		segmentImage = (Image) AppUtils.getValue(45, true);
		segmentWidth=segmentImage.getWidth()/7;
		segmentHeight=segmentImage.getHeight();
		}
		worker = new AnimationThread(this);
		worker.start();

		loadSteps=13;
		loadProgress=0;
		worker.runTask((byte)4,null);
		// Assigned directly instead of through setState, because state 0 needs no layout.
		super.state=0;
	}
	public void destroy(){

		// The worker's fields are changed and it is notified under the shared lock, so a worker
		// waiting on that lock wakes and sees running false.
		synchronized(lock) {
			// wake the worker so it can leave its wait
			worker.requestKind = null;
			worker.running = false;
			lock.notify();
		}

		// Resetting adShown means that the next use of the screen shows the state 9 confirmation
		// again.
		hasLink = true;
		adShown = false;
	
		worker.stop();
		worker = null;
		
		if(entries!=null){
			entries.clear();
			entries=null;
		}
		if(groups!=null){
			for(int i=0;i<groups.length;i++){
				for(int j=0;j<groups[i].length;j++)
					groups[i][j]=null;
			}
			groups=null;
		}
		// Rebuilds entries and groups from the bundled data so hasGames keeps working after
		// destroy; records merged by mergeGames are not kept.
		loadGames();
		if(rowIcons!=null){
			for(int i=0;i<rowIcons.length;i++){
					rowIcons[i]=null;
			}
			rowIcons=null;
		}
		rowHeights=null;
		if(titleLines!=null){
			for(int i=0;i<titleLines.length;i++){
					titleLines[i]=null;
			}
			titleLines=null;
		}
		
		scrollArrowImage=null;
		arrowImage=null;
		selectedBorderImage=null;
		borderImage=null;
		cornerImage=null;
		footerRightImage=null;
		footerLeftImage=null;
		segmentImage=null;
		placeholderImage=null;
		previewImage=null;
		if(listItems!=null){
			for(int i=0;i<listItems.length;i++)
			listItems[i]=null;
			listItems=null;
		}
		if(helpLines!=null){
			for(int i=0;i<helpLines.length;i++)
			helpLines[i]=null;
			helpLines=null;
		}
		helpX=null;
		// Styles and groupIndex return to their initial values, so the next initScreen picks
		// styles again and the first nextGroup opens group 0.
		AppUtils.DrawHelper.release();
		textStyle=0;
		fontStyle=0;
		groupIndex=-1;
		System.gc();
	}

	public void update(){
		if(0*(AppUtils.DrawHelper.screenHeight-AppUtils.DrawHelper.screenWidth)<0) {
			// Entering state 6 saves the current state in returnState so the else branch can
			// restore it later.
			if(super.state!=6) {
				returnState = super.state;
				setState((byte)6);
			}
		}
		else if(super.state==6) {
			setState(returnState);
		}
		// count down the worker's response window
		if(AnimationThread.pendingAction >= 0) {
			worker.timeLeft -= 100;
			if(worker.timeLeft < 0) {
				worker.finished = true;
			}
		}

		if(AnimationThread.pendingAction >= 0 && worker.timeLeft < 0 && (super.state == 7 || super.state == 8))
			setState(returnState);
		// Posted choices: choice 1 leads to the state 14 message. For kind 1, choice 2 returns to
		// returnState and any other choice goes back to the detail view. Both fields are reset to
		// -1 so each choice is handled once.
		if(super.state == 7 && pendingKind == 0 && pendingChoice >= 0) {
			if(pendingChoice == 1) {
				setState((byte)14);
			} else {
				setState(returnState);
			}
			pendingChoice = -1;
			pendingKind = -1;
		} else if(super.state == 8 && pendingKind == 1 && pendingChoice >= 0) {
			if(pendingChoice == 1) {
				setState((byte)14);
			} else if(pendingChoice == 2) {
				setState(returnState);
			} else {
				setState((byte)3);
			}
			pendingChoice = -1;
			pendingKind = -1;
		} else if(super.state == 3 && pendingKind == 2 && pendingChoice >= 0) {
			// Only a result for the entry on screen (isCurrent) changes the view. Choice 1 drops
			// that game's preview data in [5] before the detail is rebuilt.
			if(isCurrent) {
				if(pendingChoice == 1) {
					Object[] data = null;
					try {
						data = (Object[]) entries.get(groups[groupIndex][itemIndex]);
					} catch(Exception e) {}
					if(data != null) {
						data[5] = null;
					}
				}
				setState((byte)3);
			}
			pendingChoice = -1;
			pendingKind = -1;
		}
		if(pendingRefresh) {
			pendingRefresh = false;
			if(super.state == 3 && isCurrent) {
				setState((byte)3);
			}
		}
		// animPhase flips on every fifth call and blink on every ninth, driving the arrow bobbing
		// and the help overlay blink.
		animCount++;
		if(animCount>4){
			animPhase=!animPhase;
			animCount=0;
		}
		blinkCounter++;
		if(blinkCounter>8){
			blink=!blink;
			blinkCounter=0;
		}
	}

	public void handleAction(int action){
		switch(action){
		case 1:
		switch(super.state){
		case 1:
			// language picker: switch locale and reload the localized texts
			AppUtils.language = AppUtils.toStringArray(AppUtils.split("pt,en,fr,it,de,es",','))[selectedItem];
			reloadLocalized();
			nextGroup();
			break;
		case 2:
			returnState = super.state;
			// Example: 3 games plus own and extra rows gives rowsText length 5, with the own row
			// at index 3 (length-2) and the extra row at index 4 (length-1). With no extra row,
			// the own row is last. The own row leads to state 7, through the state 9 confirmation
			// the first time.
			if (hasOwnEntry&&hasExtraEntry&&selectedItem==rowsText.length-2||(hasOwnEntry&&!hasExtraEntry&&selectedItem==rowsText.length-1)) {
				if (!adShown) {
					pendingState=7;
					setState((byte)9);
				}
				else
					setState((byte)7);
			}
			else if (hasExtraEntry&&selectedItem==rowsText.length-1) {
				// The extra row opens the group's own link: state 5 (address message) in static
				// mode, otherwise state 4 (open prompt).
				selectedUrl=(String)((Object[])entries.get(groups[groupIndex][0]))[3];
				if (adMode!=null && "static".equals(adMode.toLowerCase()))
					setState((byte)5);
				else
					setState((byte)4);
			}
			else {
				// The +1 skips the group id stored at index 0. Clearing both direction flags marks
				// the detail as opened from the list.
				itemIndex=selectedItem+1;
				movingBackward=movingForward=false;
				setState((byte)3);
			}
			break;
		case 3:
			if(showHelp){
				returnState = super.state;
				selectedUrl=(String)((Object[])entries.get(groups[groupIndex][itemIndex]))[3];
				if(adMode!=null&&"static".equals(adMode.toLowerCase()))
					setState((byte)5);
				else
					setState((byte)4);
			}
			break;
		case 4:
			try {
				// If the platform cannot open the link, the address message in state 5 is shown
				// instead.
				AppUtils.DrawHelper.openUrl(selectedUrl);
			} catch (Throwable e) {
				setState((byte)5);
			}
			break;
		case 9:
			adShown = true;
			setState(pendingState);
			break;
		default:
			break;
		}
			break;
		case 2:
			// back: leaves the screen from the list views, otherwise returns
			if((super.state!=1&&super.state!=2&&(super.state!=3||(!movingForward&&!movingBackward)))){
				if(super.state==3){
					selectedItem=itemIndex-1;
					setState((byte)2);
				} else 	if(super.state==9){
					// Backing out of a confirmation during a group step continues the step in the
					// same direction instead of returning.
					if(movingForward)
						nextGroup();
					else if(movingBackward)
						previousGroup();
					else setState(returnState);
				} else 	if((super.state==7||super.state==8)){
					// Progress states react only when the worker's pending action matches (0 for
					// state 7, 1 for state 8). State 8 on a single-detail group (itemIndex 0)
					// moves on to the next group.
					if(super.state==7&&AnimationThread.pendingAction==0){
						worker.finished=true;
						itemIndex=selectedItem+1;
						setState((byte)2);
					}
					else if(super.state==8&&AnimationThread.pendingAction==1){
						worker.finished=true;
						if(itemIndex==0) nextGroup();
						else {
							itemIndex=selectedItem+1;
							setState((byte)2);
						}
					}
				}else if(super.state==14){
					if(movingForward)
						nextGroup();
					else if(movingBackward)
					previousGroup();
					else
				setState(returnState);
				}else {
				if(super.state!=6)setState(returnState);
				}
			}else
			AppUtils.DrawHelper.exitScreen(0);
			break;
		case 3:
			// next game in the group, or next group
			if(super.state!=2&&(super.state!=3||(!movingForward&&!movingBackward))){
			if(super.state==3){
			if(itemIndex<groups[groupIndex].length-1)itemIndex++;
			else itemIndex=1;
			selectedItem=itemIndex-1;
			setState((byte)3);
			}
			}else {
				nextGroup();
			}
			break;
		case 4:
			// previous game in the group, or previous group
			if(super.state!=2&&(super.state!=3||(!movingForward&&!movingBackward))){
			if(super.state==3){
			if(itemIndex>1)itemIndex--;
			else itemIndex=groups[groupIndex].length-1;
			selectedItem=itemIndex-1;
			setState((byte)3);
			}
			}else {
				previousGroup();
			}		
			break;
		case 5:
			// lists move the cursor up, other views scroll the text up
			if(super.state!=1&&super.state!=2){
			if(canScrollUp){
				firstLine--;
				canScrollUp=firstLine>0;
				canScrollDown=(firstLine<titleLines.length-visibleLines);
			}
			}else {
				if(selectedItem>0){
					if(selectedItem==scrollRow)scrollRow--;
					--selectedItem;
					canScrollUp=(scrollable&&selectedItem>0);
					canScrollDown=(scrollable&&selectedItem<rowHeights.length);
				}
			}
		
			break;
		case 6:
			// lists move the cursor down, other views scroll the text down
			if(super.state!=1&&super.state!=2){
			if(canScrollDown){
				firstLine++;
				canScrollDown=(firstLine<titleLines.length-visibleLines);
				canScrollUp=firstLine>0;
			}
			}else {
				moveSelectionDown();
			}
			break;
		default:
			break;
		}
	}
	private void drawFrame(Graphics g, int x, int y, int width,
			int height, int baseColor1, int baseColor2, int baseColor3, int baseColor4, int baseColor5, int baseColor6, Image cornerImg) {
		// The whole frame is drawn one pixel lower than requested. Each corner is clipped to one
		// tile of cornerImg, and the image is shifted by one tile for the right and bottom
		// corners.
		y++;

		// Top left corner
		g.setClip(x, y, borderSize,borderSize);
		g.drawImage(cornerImg, x, y, 0);

		// Bottom left corner
		g.setClip(x, y+height-borderSize, borderSize,borderSize);
		g.drawImage(cornerImg, x, y+height-(2*borderSize), 0);

		// Top right corner
		g.setClip(x+width-borderSize, y, borderSize,borderSize);
		g.drawImage(cornerImg, x+width-(2*borderSize), y, 0);

		// Bottom right corner
		g.setClip(x+width-borderSize, y+height-borderSize, borderSize,borderSize);
		g.drawImage(cornerImg, x+width-(2*borderSize), y+height-(2*borderSize), 0);

		g.setClip(x, y, width,height);

		// Draw edges - sides
		int yStart = y + borderSize;
		int yEnd = y + height - borderSize;
		int yMid = y + (height / 2);

		if (yStart < yEnd) {
			g.setColor(0xe2e2e2);
			g.drawLine(x , yStart, x , yEnd);	

			g.setColor(baseColor1);
			g.drawLine(x + 1, yStart, x + 1, yMid);
			g.drawLine(x + width - 1, yStart, x + width - 1, yMid);

			g.setColor(baseColor6);
			g.drawLine(x + 1, yEnd, x + 1, yMid);
			g.drawLine(x + width - 1, yEnd, x + width - 1, yMid);

			g.setColor(baseColor2);
			g.fillRect(x + 2, yStart, width - 3, yMid - yStart);

			g.setColor(baseColor3);
			g.fillRect(x + 2, yMid, width - 3, 2);

			g.setColor(baseColor4);
			g.fillRect(x + 2, yMid + 2, width - 3, yEnd - yMid - 2);

		}

		// Draw edges - top and bottom
		int xStart = x + borderSize;
		int xEnd = x + width - borderSize;

		if (xEnd > xStart) {

			g.setColor(baseColor1);
			g.drawLine(xStart, y, xEnd, y);

			g.setColor(baseColor2);
			g.fillRect(xStart, y + 1, xEnd - xStart, yMid - y - 1);

			g.setColor(baseColor3);
			g.fillRect(xStart, yMid, xEnd - xStart, 2);

			g.setColor(baseColor4);
			g.fillRect(xStart, yMid + 2, xEnd - xStart, height + y - 2 - yMid - 4);

			g.setColor(baseColor5);
			g.drawLine(xStart, y + height - 5, xEnd, y + height - 5);

			g.setColor(baseColor6);
			g.drawLine(xStart, y + height - 4, xEnd, y + height - 4);

			g.setColor(0xadadad);
			g.drawLine(xStart, y + height - 3, xEnd, y + height - 3);

			g.setColor(0xc2c2c2);
			g.drawLine(xStart, y + height - 2, xEnd, y + height - 2);

			g.setColor(0xe0e0e0);
			g.drawLine(xStart, y + height - 1, xEnd, y + height - 1);
	
		}
		g.setClip(0,0,208,208);
	}
	private void drawList(Graphics g){
		g.setClip(0, 0, 208,208);
		// The scroll arrows bob by an eighth of their height on alternate animPhase values. The
		// lower arrow shows unless the cursor is on the last row; the upper one shows unless it is
		// on the first.
		int extra=scrollArrowHeight/8;

if(!animPhase)extra=0;
		if(scrollable&&selectedItem<(rowsText.length-1)){
		g.setClip(208/2-scrollArrowWidth/2,208-9*(scrollArrowHeight)/8-extra,scrollArrowWidth,scrollArrowHeight);
		g.drawImage(scrollArrowImage,208/2-scrollArrowWidth/2,208-9*(scrollArrowHeight)/8-extra-scrollArrowHeight,0);
		}
if(scrollable&&selectedItem>0){
		g.setClip(208/2-scrollArrowWidth/2,contentTop-9*(scrollArrowHeight)/8-lineHeight/2+extra,scrollArrowWidth,scrollArrowHeight);
		g.drawImage(scrollArrowImage,208/2-scrollArrowWidth/2,contentTop-9*(scrollArrowHeight)/8-lineHeight/2+extra,0);
}
	
	g.setClip(0, 0, 208,208);
drawFrame(g, sideMargin-2*itemPadding, titleTop-itemPadding, (208-(2*sideMargin))+2*itemPadding, titleHeight+2*itemPadding,11150353, 16474624,13581568,14432768,12527104,5637638,borderImage);

		g.setColor(0xfcfcfc);

		int lineY=titleTop;
		for(int i=0;i<titleLines.length;i++){

		AppUtils.DrawHelper.drawText(g,fontStyle,(byte)1,titleLines[i],
					titleX[i],lineY,Graphics.TOP,0, 0, 208, 208);

			lineY+=lineHeight+lineGap;
		}
		
		// Rows are drawn from scrollRow while each whole row still fits above scrollLimit, so a
		// partly visible row is left out.
		int yPos=contentTop;
		int aOffset=scrollRow;
		
		while(aOffset<rowHeights.length&&((yPos+rowHeights[aOffset])<=(scrollLimit))){
			byte style=0;
			// Centers the row's text block vertically. Example: row height 40, two lines,
			// lineHeight 16, gap 4: block 2*20-4=36, so textY = yPos+20-18 = yPos+2.
			textY=yPos+rowHeights[aOffset]/2-(rowsText[aOffset].length*(lineHeight+lineGap)-lineGap)/2;
			g.setClip(0, 0, 208, 208);
			// The selected row gets its own frame colors and text style 1; other rows are drawn in
			// black with style 0.
			if(aOffset==selectedItem){
				drawFrame(g, sideMargin-2*itemPadding, yPos-itemPadding, (208-(2*sideMargin))+4*itemPadding, rowHeights[aOffset]+2*itemPadding,7997960, 11408136,11947842,10957850,12527104,7081229,selectedBorderImage);
				g.setColor(0xfcfcfc);
				style=1;
			}
			else
			g.setColor(0);
			for(int j=0;j<rowsText[aOffset].length;j++){
				
				AppUtils.DrawHelper.drawText(g,fontStyle,style,rowsText[aOffset][j],
					rowX[aOffset],textY,0,0,contentTop, 208, scrollLimit-contentTop);
					
				textY+=lineHeight+lineGap;
			}
			if(rowIcons!=null)
			if(rowIcons[aOffset]!=null){
				g.setClip(iconX,yPos, iconWidth, rowHeights[aOffset]);
				g.drawImage(rowIcons[aOffset],iconX+iconWidth/2,yPos+rowHeights[aOffset]/2,Graphics.HCENTER|Graphics.VCENTER);
			}
			yPos+=rowHeights[aOffset]+rowSpacing;
			aOffset++;
		}
	}
	// segmentImage holds 7 tiles: frame pieces followed by fill pieces
	private void drawProgress(Graphics g,int x,int y,int width,boolean progress,int max,int amount){

		// The track uses tile 0 for the left end, tile 1 repeated for the middle and tile 2 for
		// the right end. Each tile is selected by shifting the image left by whole tile widths
		// under a one-tile clip.
		g.setClip(x, y, segmentWidth, segmentHeight);
		g.drawImage(segmentImage,x,y,0);
for(int i=x+segmentWidth;i<(x+width)-2*segmentWidth;i+=segmentWidth){
			g.setClip(i, y, segmentWidth, segmentHeight);
		g.drawImage(segmentImage,i-segmentWidth,y,0);
		}
int temp=x+width-2*segmentWidth;
	g.setClip(temp, y, segmentWidth, segmentHeight);
g.drawImage(segmentImage,temp-segmentWidth,y,0);

	temp+=segmentWidth;
	g.setClip(temp, y, segmentWidth, segmentHeight);
g.drawImage(segmentImage,temp-2*segmentWidth,y,0);
		// The fill width is width*amount/max. Within one tile of full it snaps to full; under two
		// tiles nothing is filled. Example: width 160, max 13, amount 5 gives 61, drawn with tile
		// 3 at the left, tile 4 in the middle and tile 5 at the end (tile 6 when full).
		if(progress&&max>0&&amount>0){
			int point=(width*amount)/max;
			if(width-point<segmentWidth)point=width;
			else if(point<2*segmentWidth)return;

			g.setClip(x, y, segmentWidth, segmentHeight);
		g.drawImage(segmentImage,x-3*segmentWidth,y,0);

			for(int i=x+segmentWidth;i<(x+point)-segmentWidth;i+=segmentWidth){
			g.setClip(i, y, segmentWidth, segmentHeight);
		g.drawImage(segmentImage,i-4*segmentWidth,y,0);
		}
		int temp2=x+point-segmentWidth;
			g.setClip(temp2, y, segmentWidth, segmentHeight);
			if(width==point)
			g.drawImage(segmentImage,temp2-6*segmentWidth,y,0);
			else g.drawImage(segmentImage,temp2-5*segmentWidth,y,0);
		}

	}
	public void paint(Graphics g){
	
		// In numeric mode state 10 shows the TextBox, so the canvas draws nothing.
		if(numericMode&&super.state==10)return;
		
		g.setColor(0xffffff);
		if(super.state==6)
			g.fillRect(0,0,AppUtils.DrawHelper.screenWidth,AppUtils.DrawHelper.screenHeight);
		else
		g.fillRect(0,0,208,208);

		if (super.state==1||super.state==2) {
			drawList(g);
		} else if(super.state==3){
			int half=fontHeight/2;

			// Without a preview image an empty framed box marks the preview area.
			if(previewImage==null){
				g.setClip(0,0,208,208);
			g.setColor(0xffffff);
			g.fillRect(dialogX+2,dialogY+2,dialogWidth-4,dialogHeight-4);
			g.setColor(0xededed);
			g.drawRect(dialogX+1,dialogY+1,dialogWidth-1,dialogHeight-1);		
			g.setColor(0xdddddd);	
			g.drawLine(dialogX, dialogY, dialogX, dialogY+dialogHeight);
			g.drawLine(dialogX, dialogY, dialogX+dialogWidth, dialogY);
			}
			
			if(previewImage!=null)
			g.drawImage(previewImage,previewX,previewY,0);
			else if(usingPlaceholder){
				int barWidth=4*dialogWidth/5;
				drawProgress(g,208/2-barWidth/2,dialogY+dialogHeight/2-segmentHeight,barWidth,isCurrent,worker.progressTotal,worker.progressDone);
			}
			else g.drawImage(placeholderImage,previewX,previewY,0);

			g.setClip(0,0,208,208);

			// The help overlay appears only on blink phases, so it flashes while the detail is
			// shown.
			if(showHelp&&blink){
				g.setColor(0xff0000);
				g.fillRect(208/2-helpWidth/2-half/2,helpTop-half/2,helpWidth+half,helpHeight+half);
				int temp=helpTop;
				g.setColor(0xfcfcfc);
				for(int i=0;i<helpLines.length;i++){
					AppUtils.DrawHelper.drawText(g,textStyle,(byte)1,helpLines[i],
					helpX[i],temp,0,0,helpTop, 208, helpHeight);
					temp+=fontHeight+lineGap;
				}
			}
			
		if(numericMode){
			g.setClip(0,0,208,208);
			drawFrame(g,208/2-listWidth/2-fontHeight/2,listTop-(fontHeight/2),
			listWidth+fontHeight,listHeight+fontHeight,
				11150353, 16474624,13581568,14432768,12527104,5637638,borderImage);
				g.setColor(0xfcfcfc);
				int a=listTop;
				for(int i=0;i<listItems.length;i++){
					AppUtils.DrawHelper.drawText(g,textStyle,(byte)1,listItems[i],listX[i],a,0,0,0,208,208);
					a+=fontHeight+lineGap;
				}
			}
			// rounded text box: four corners, then two overlapping fills
			g.setClip(boxLeft-half, boxTop-half, cornerSize, cornerSize);
			g.drawImage(cornerImage,boxLeft-half, boxTop-half,0);
			g.setClip(boxLeft-half, boxBottom+half-cornerSize, cornerSize, cornerSize);
			g.drawImage(cornerImage,boxLeft-half,boxBottom+half-2*cornerSize,0);
			g.setClip(boxLeft-half+boxWidth-cornerSize, boxTop-half, cornerSize,cornerSize);
			g.drawImage(cornerImage,boxLeft-half+boxWidth-2*cornerSize,boxTop-half,0);	
			g.setClip(boxLeft-half+boxWidth-cornerSize, boxBottom+half-cornerSize, cornerSize, cornerSize);
			g.drawImage(cornerImage,boxLeft-half+boxWidth-2*cornerSize,boxBottom+half-2*cornerSize,0);

			g.setClip(0,0,208,208);
			g.setColor(0xe4e4e4);
			g.fillRect(boxLeft-half+cornerSize, boxTop-half, boxWidth-2*cornerSize, boxBottom-boxTop+2*half);
			g.fillRect(boxLeft-half, boxTop-half+cornerSize, boxWidth, boxBottom-boxTop+2*half-2*cornerSize);	
			g.setColor(0x0);
			int a=textY;
			for(int i=firstLine;i<titleLines.length&&i<=(firstLine+visibleLines-1);i++){
				// Indices below titleX.length are the wrapped name lines, centered and clipped to
				// the box; later lines come from the description and start at boxLeft.
				if(i<titleX.length){
					AppUtils.DrawHelper.drawText(g,textStyle,(byte)0,titleLines[i],
					titleX[i],a,Graphics.TOP,boxLeft,boxTop, textIndent, boxBottom-boxTop);
				}
				else
				AppUtils.DrawHelper.drawText(g,textStyle,(byte)0,titleLines[i],
					boxLeft,a,0,0,0, 208, 208);
				a+=fontHeight+lineGap;
			}
			g.setClip(0,0,208,208);
			g.setColor(0x0);
			// The scroll markers bob by a third of markerSize. In a box no taller than three
			// markers, the down marker is moved half a marker lower.
			a=markerSize/3;if(!animPhase)a=0;
			if(canScrollDown){
				int aPos=boxBottom-markerSize-a;
				if(boxBottom-boxTop<=3*markerSize)aPos+=markerSize/2; 
				for(int i=0;i<=markerSize;i++){
				g.drawLine(markerX-i,aPos-i-a,markerX+i,aPos-i-a);
				}
				g.drawLine(markerX,aPos-a,markerX-((markerSize/2)+1),aPos-markerSize-a);
				g.drawLine(markerX,aPos-a,markerX+((markerSize/2)+1),aPos-markerSize-a);
			}
			if(canScrollUp){
				int aPos=boxTop+markerSize/2+a;
				for(int i=0;i<=markerSize;i++){
				g.drawLine(markerX-i,aPos+i+a,markerX+i,aPos+i+a);
				}
				g.drawLine(markerX,aPos+a,markerX-((markerSize/2)+1),aPos+markerSize+a);
				g.drawLine(markerX,aPos+a,markerX+((markerSize/2)+1),aPos+markerSize+a);
			}
		}
		else if(!(super.state==4||super.state==5||super.state==6||super.state==9||super.state==14||((numericMode)&&super.state==12)||((numericMode)&&super.state==13)||((numericMode)&&super.state==11))){

			if(super.state==7||super.state==8){
				drawProgress(g,24,bottomY/2-segmentHeight/2,160,true,worker.progressTotal,worker.progressDone);
			} else if(super.state==0){
				drawProgress(g,24,208/2-segmentHeight/2,160,true,loadSteps,loadProgress);
			} else if((numericMode)&&super.state==11){
				g.setColor(0);
				AppUtils.DrawHelper.drawText(g,fontStyle,(byte)0,inputPrompt,208/2+3*offsetX-offsetY,bottomY/2-lineHeight/2,
					Graphics.TOP|Graphics.HCENTER,208/2-labelWidth/2,bottomY/2-lineHeight/2, labelWidth, lineHeight);
			}
		}
		else {
			// Message states draw the lines laid out by showMessage, clipped to boxTop..boxBottom;
			// state 11 shifts its last line by the offsets.
			g.setColor(0);
			int a=textY;
			for(int i=firstLine;i<titleLines.length&&i<(firstLine+visibleLines);i++){
				if((super.state==11)&&(i==titleLines.length-1))
				AppUtils.DrawHelper.drawText(g,fontStyle,(byte)0,titleLines[i],
					titleX[i]+2*offsetX-offsetY,a,Graphics.TOP,0,boxTop, 208, boxBottom-boxTop);
				else
				AppUtils.DrawHelper.drawText(g,fontStyle,(byte)0,titleLines[i],
					titleX[i],a,Graphics.TOP,0,boxTop, 208, boxBottom-boxTop);
				a+=lineHeight+lineGap;
			}
			g.setClip(0,0,AppUtils.DrawHelper.screenWidth,AppUtils.DrawHelper.screenHeight);
			int extra=scrollArrowHeight/8;
			if(!animPhase)extra=0;
			if(canScrollUp){
			g.setClip(208/2-scrollArrowWidth/2,boxTop-5*(scrollArrowHeight)/4-lineHeight/2+extra,scrollArrowWidth,scrollArrowHeight);
			g.drawImage(scrollArrowImage,208/2-scrollArrowWidth/2,boxTop-5*(scrollArrowHeight)/4-lineHeight/2+extra,0);}
			if(canScrollDown){
			g.setClip(208/2-scrollArrowWidth/2,208-5*(scrollArrowHeight)/4-extra,scrollArrowWidth,scrollArrowHeight);
			g.drawImage(scrollArrowImage,208/2-scrollArrowWidth/2,208-5*(scrollArrowHeight)/4-extra-scrollArrowHeight,0);
			}
		}
		if(super.state!=6){
			g.setClip(0,0,208,208);
		// The left footer is hidden in loading, progress, message-only and input states; the right
		// footer shows in every state except 0 and 6.
		if(super.state!=7&&super.state!=8&&super.state!=5&&super.state!=11&&super.state!=12&&super.state!=14&&super.state!=0)
		g.drawImage(footerLeftImage,footerLeftX,208,Graphics.BOTTOM|Graphics.LEFT);
		if(super.state!=0)
		g.drawImage(footerRightImage,footerRightX,208,Graphics.BOTTOM|Graphics.LEFT);
		}
		// Side arrows appear only when stepping can change what is shown: several groups for a
		// list or a single-detail group, or at least two games (length>2) for a game detail.
		if((super.state==2&&groups.length>1)||(super.state==3&&itemIndex==0&&groups.length>1)||(super.state==3&&itemIndex>0&&groups[groupIndex].length>2)){
			int pos=arrowHalfWidth/8;
			int pos2 =208-9*arrowHalfWidth/8;
			int pos3=arrowHalfWidth/8;
			if(!animPhase)pos3=0;
			g.setClip(pos+(pos3),arrowY,arrowHalfWidth, arrowHeight);
			g.drawImage(arrowImage,pos+(pos3),arrowY,0);
			g.setClip(pos2-(pos3),arrowY,arrowHalfWidth, arrowHeight);
			g.drawImage(arrowImage,pos2-(pos3)-arrowHalfWidth,arrowY,0);
		}
	}
	public void handleKey(int code){
		// Actions 1 and 2 (ok and back) are not taken from here; onCommand delivers them in
		// numeric mode.
		if (code!=1&&code!=2)
			handleAction(code);
	}
	private void moveSelectionDown(){
		if(selectedItem==(rowHeights.length-1))return;
		selectedItem++;
		// Finds the y of the newly selected row from scrollRow. If the row would pass scrollLimit,
		// whole rows scroll off until their heights add up to the new row's height. Example: rows
		// 30, spacing 10, contentTop 50, limit 150, selecting row 2: 50+40+40=130, 130+30=160>150,
		// so scrollRow goes from 0 to 1.
		int aRowHeight=contentTop;
		for (int i = scrollRow; i < selectedItem; i++) {
			aRowHeight+=rowHeights[i]+rowSpacing;
		}
		if(aRowHeight+rowHeights[selectedItem]>scrollLimit&&(scrollRow>=0)){
			int height=0;
			while(height<rowHeights[selectedItem]){
				height+=rowHeights[scrollRow];
				scrollRow++;
			}
		}
		canScrollUp=(scrollable&&selectedItem>0);
				canScrollDown=(scrollable&&selectedItem<(rowHeights.length-1));
	}
	void nextGroup(){

		// Records the forward direction even when there is only one group, so setState(3) can tell
		// a stepped detail from one opened in the list.
		movingBackward=movingForward=false;
		movingForward=true;

		if(groups.length==1&&(super.state==2||super.state==3)) return;
		selectedItem=0;
		// Wraps to 0 past the last group; from the initial -1 the first call opens group 0.
		groupIndex=groupIndex<groups.length-1?groupIndex+1:0;

		// A group flagged in [6] opens as one detail view of the group record (itemIndex 0); other
		// groups open their list with the cursor on the first game.
		if("1".equals(((Object[])entries.get(groups[groupIndex][0]))[6])){
			itemIndex=0;setState((byte)3);
		}
		else {
			itemIndex=1;setState((byte)2);
		}
	}
	void previousGroup(){

		movingBackward=movingForward=false;
		movingBackward=true;

	if(groups.length==1&&(super.state==2||super.state==3)) return;
	
		selectedItem=0;
		// Wraps to the last group before group 0; from the initial -1 it also opens the last
		// group.
		groupIndex=groupIndex>0?groupIndex-1:groups.length-1;

		if("1".equals(((Object[])entries.get(groups[groupIndex][0]))[6])){
			itemIndex=0;setState((byte)3);
		}
		else {
		itemIndex=1;setState((byte)2);
		}
	}
	private void reloadLocalized() {
		// Stores the chosen styles so text in the new language is measured with the same fonts.
		AppUtils.DrawHelper.chooseStyleStore(new int[]{12,4},6,textStyle);
		AppUtils.DrawHelper.chooseStyleStore(new int[]{22,15},10,fontStyle);

		// Only names and descriptions ([1], [2]) are copied into existing records, so ids missing
		// from entries are ignored.
		Object []entryArrays=(Object[])AppUtils.loadBin(1,"/gs_moregames.bin", AppUtils.language);

		for(int i=0;i<entryArrays.length;i++){
			Object[] data = (Object[])entryArrays[i];
			Object []e = ((Object[])entries.get(data[0]));
			if(e!=null){
				e[1]=data[1];e[2]=data[2];
			}
		}	
		Object []entryArrays2=(Object[])AppUtils.loadBin(2,"/gs_moregames.bin", AppUtils.language);
		for(int i=0;i<entryArrays2.length;i++){
			Object[] data = (Object[])entryArrays2[i];
			Object []e = ((Object[])entries.get(data[0]));
			if(e!=null){
				String t=(String)data[3];
				String url=(String)data[2];
				// A group's link [3] is kept only when both it and the description are non-empty,
				// and a decoded empty string becomes null; this null is what later turns the extra
				// row off.
				if(t!=null&&t.length()>0&&(url!=null&&url.length()>0)){
					data[3] = AppUtils.DrawHelper.platform.decode(t);
					if("".equals(data[3]))data[3] = null;
				}else data[3]=null;

				e[1]=data[1];e[2]=data[2];e[3]=data[3];
			}
		}
	}
	public void mergeGames(Object []requestIds,Object []addedEntries,String included,Object []addedItems){
		// The home group is always added to the included list so it stays visible after a merge.
		if (homeId!=null&&homeId.length()>0&&!AppUtils.containsItem(included,homeId))
			included=included+","+homeId;
		String checkedItem=null;
		// Remembers the group on screen so groupIndex can point to it again after groups is
		// replaced.
		if (groupIndex>=0) try{checkedItem=groups[groupIndex][0];}catch(Exception e){}
		if(requestIds!=null){
		for(int i=0;i<requestIds.length;i++)
		{	
			Object []data = (Object[])requestIds[i];
			Object []e = ((Object[])entries.get(data[0]));
			// A record is replaced only when neither the new one nor the existing one has flag [7]
			// set. An empty link keeps the old link, and an empty preview keeps an already
			// downloaded byte[] preview.
			if(!"1".equals(data[7])&&(e==null||!"1".equals(e[7]))){
				if(e!=null&&((String)data[3]).length()==0)data[3]=e[3];
				if(e!=null&&(e[5] instanceof byte[])&&"".equals(data[5]))data[5]=e[5];
				if("".equals(data[3]))data[3]=null;
				entries.put(data[0],data);
			}
		}
		}
		if(addedEntries!=null){
		for(int i=0;i<addedEntries.length;i++){

			Object[] data = (Object[])addedEntries[i];

			Object []e = ((Object[])entries.get(data[0]));
			// Added records replace existing ones unless the existing one is flagged; an empty
			// link keeps the old link.
			if(e!=null&&"1".equals(e[7]))continue;

			if(e!=null&&((String)data[3]).length()==0)data[3]=e[3];
			entries.put(data[0],data);
			}
		}
		String [][]tmp;
		Vector split0 = AppUtils.split(included,',');
					for(int i=0;i<split0.size();){
						if(!entries.containsKey(split0.elementAt(i))){
							split0.removeElementAt(i);
						}else {
						i++;
					}
					}
			tmp= new String[split0.size()][];
			for(int i=0;i<split0.size();i++){
				String name = (String) split0.elementAt(i);
					if ("1".equals(((Object[])entries.get(name))[6])) {

						tmp[i] = new String[1];
						tmp[i][0]=name;
					} else {

							Vector items = new Vector();
						// addedItems entries are "groupId,gameId,gameId,..."
						for(int j=0;j<addedItems.length;j++){
						String str2=(String)addedItems[j];
						if(name.equals(str2.substring(0,str2.indexOf(',')))){
							Vector split = AppUtils.split(str2.substring(str2.indexOf(',')+1,str2.length()),',');
							for(int k=0;k<split.size();k++)
								if(entries.containsKey(split.elementAt(k)))
									items.addElement(split.elementAt(k));
						
						}
					}
					// Flagged games of the old group that are not already listed are appended,
					// e.g. old {"g1","c"} with c flagged and new "g1,a,b" gives
					// {"g1","a","b","c"}.
					for(int j=0;j<groups.length;j++){
						if(name.equals(groups[j][0])){
							for(int k=1;k<groups[j].length;k++){
								if(!items.contains(groups[j][k]))	{
								Object []e = ((Object[])entries.get(groups[j][k]));
								if(e!=null&&"1".equals(e[7])) 
								items.addElement(groups[j][k]);
								}
							}
						}
					}
							 tmp[i] = new String[items.size()+1];
							tmp[i][0]=name;
							for(int j=0;j<items.size();j++){
								tmp[i][j+1]=(String)items.elementAt(j);
							}
					}
				}
				int p=0;
				groups=tmp;
			// If the group that was on screen still exists, groupIndex points to it again and back
			// returns to its list. Otherwise group 0 is chosen, with returnState 3 or 2 by its [6]
			// flag. When no group was shown yet, groupIndex is left as it is.
			if (checkedItem!=null){
				for(;p<tmp.length;p++)
				if (checkedItem.equals(tmp[p][0])) {
					groups=tmp;groupIndex=p;
					returnState = 2;
					return;
				}
				groupIndex=0;
				if("1".equals(((Object[])entries.get(groups[groupIndex][0]))[6]))
					returnState = 3;
				else returnState = 2;
			}

		}

	public void setCurrentEntry(byte kind, Object []data){
		if (kind == 1 || kind == 2) {
			// Array equals compares identity, so isCurrent is true only for the very record of the
			// game on screen.
			isCurrent=data.equals(entries.get(groups[groupIndex][itemIndex]));
		}
	}
	public void clearCache(){
		// Every preview except the current one is dropped unless it is a String resource path,
		// which setState(3) can load again.
		Object o=entries.get(groups[groupIndex][itemIndex]);
		Enumeration els = entries.elements();
		while(els.hasMoreElements()){
			Object[] data = (Object[])els.nextElement();
			if(!data.equals(o)&&data[5] instanceof String==false)data[5]=null;
		}
		System.gc();
		try{Thread.sleep(500L);}catch(Exception e){}
	}
	public void setState(byte newState){
		try{
					// Both scroll flags are cleared first so a state that has no scrolling never
					// shows stale arrows. Any exception in the body is swallowed, leaving the
					// previous state.
					canScrollDown=false;
		canScrollUp=false;
		if(newState == 7) {
			worker.runTask((byte)0, null);
		} else if(newState == 8) {
			worker.runTask((byte)1, (Object[]) entries.get(groups[groupIndex][itemIndex]));
		} else if(newState==3) {
			lineGap=2;
			usingPlaceholder=false;
			isCurrent=false;
			previewImage=null;
			System.gc();
			previewY=8;
			dialogY=8;
			dialogX=previewX=208/2-dialogWidth/2;

					Object []data = (Object[])entries.get(groups[groupIndex][itemIndex]);
					boolean sponsored="1".equals(data[7]);
					// The help overlay needs a link, and in static mode also a non-empty
					// moreGamesUrl.
					if (data[3]!=null&&(!adMode.toLowerCase().equals("static")||moreGamesUrl!=null&&moreGamesUrl.length()!=0))
						showHelp = true;
							else showHelp =false;
			previewImage=null;
			 // Preview sources in [5]: a non-empty String is a resource path; if loading it fails,
			 // it becomes the "" fetch marker for unflagged records while hasLink is true,
			 // otherwise null. A byte[] is decoded; on failure it is nulled.
			 if(data[5]!=null){
						 if(data[5] instanceof String){
						 	if(((String)data[5]).length()>0){
							try{
								previewImage=Image.createImage("/"+data[5]);
							}catch(Exception e){
									if(!sponsored&&hasLink)data[5]="";
									else data[5]=null;
								}}
							else if(sponsored||!hasLink)data[5]=null;
						}
						else if(data[5] instanceof byte[]){
							byte []bytes = (byte[])data[5];
							try{
							previewImage=Image.createImage(bytes,0,bytes.length);
						}
							catch(Exception e){
								data[5]=null;
							}
						}
					}
			
			if("".equals(data[2])&&(sponsored||!hasLink))data[2]=null;
			boolean jump=false;
			// With neither description nor preview: a link shows the detail while stepping, or
			// goes straight to the link prompt (state 4) from the list. Without a link the entry
			// is skipped in the step direction, or the list comes back.
			if (data[2]==null&&previewImage==null) {
			if (data[3]!=null){
				if(movingForward||movingBackward)
					jump=true;
				else setState((byte)4);
			}
			else {
				if(movingForward)nextGroup();

				else if(movingBackward)previousGroup();
				else
					setState((byte)2);
				}
			}
					else if(!sponsored&&"".equals(data[2])){
						if (!adShown) {
							pendingState=8;
							setState((byte)9);
						}
						else
							setState((byte)8);
					}
			else {
				jump=true;
			}
			// Returns when another state was entered above; newState stays 3, so the end of this
			// method does not overwrite that state.
			if(!jump)return;
			if(placeholderImage==null)
			placeholderImage = (Image) AppUtils.getValue(31, true);
			if(previewImage==null){
				// The "" marker queues worker task 2 to fetch the preview, and paint shows the
				// progress bar meanwhile; a null preview falls back to the placeholder.
				if(data[5]==null)previewImage=placeholderImage;
					else if("".equals(data[5])){
						// empty marker: the worker fetches the preview
						worker.runTask((byte)2, data);
						usingPlaceholder=true;
					}
				else previewImage=(Image)data[5];
			}
			if(previewImage!=null){
			previewX=208/2-previewImage.getWidth()/2;
		previewY=dialogY+dialogHeight/2-previewImage.getHeight()/2;
			}
			else {
				previewX=208/2-placeholderImage.getWidth()/2;
				previewY=dialogY+dialogHeight/2-placeholderImage.getHeight()/2;
			}
			// Text width leaves room for the side arrows. Example: arrowHalfWidth 20, fontHeight
			// 12: btnw 30, buttonH2 6, textIndent 208-60-12=136, boxWidth 148, boxLeft 36.
			int btnw=3*arrowHalfWidth/2;

			int buttonH2=fontHeight/2;
			textIndent=208-2*btnw-2*buttonH2;
			boxWidth=textIndent+2*buttonH2;
			// Help lines are wrapped and measured once and then cached until destroy.
			if(showHelp)
				if(helpLines==null){

					String s=(String)AppUtils.getValue(18,false);
					helpLines=AppUtils.DrawHelper.wrapText(s,textIndent,fontStyle);
					helpX=new int[helpLines.length];
					int max=0;
					for(int i=0;i<helpLines.length;i++){
						int t=AppUtils.DrawHelper.measureText(helpLines[i], textStyle);
						helpX[i]=208/2-t/2;
						max=max>t?max:t;
					}
					helpWidth=max;
				}
			if(showHelp)
			helpHeight = helpLines.length * (fontHeight + lineGap) - lineGap;
			else helpHeight=0;
			if(numericMode){
				if(listItems==null){
					String s=(String)AppUtils.getValue(8,false);
					listItems=AppUtils.DrawHelper.wrapText(s,208-2*fontHeight,textStyle);
					listX=new int[listItems.length];
					int max=0;
					for(int i=0;i<listItems.length;i++){
						int t=AppUtils.DrawHelper.measureText(listItems[i], textStyle);
						listX[i]=208/2-t/2;
						max=max>t?max:t;
					}
					listWidth=max<textIndent?textIndent:max;
				}

				listHeight = listItems.length * (fontHeight + lineGap) - lineGap;
			}
			// Places the help overlay over the lower part of the preview box, but never above its
			// top.
			helpTop=dialogY+dialogHeight-3*helpHeight/2;
			if(helpTop<dialogY)helpTop=dialogY;
			// Example: dialogY 8, dialogHeight 120, buttonH2 6 gives boxTop 146; in numeric mode
			// the list block is inserted between the preview and the box.
			boxTop = dialogY+dialogHeight+3*(buttonH2);
			arrowY=bottomY-arrowHeight;
			if(numericMode){
					listTop=dialogY+dialogHeight+2*buttonH2;
					boxTop+=listHeight+2*buttonH2;

					// If the side arrows would overlap the list block and there is too little side
					// room, they move above it.
					if(arrowY<=listTop+listHeight+fontHeight/2&&(208-(listWidth+fontHeight))<5*arrowHalfWidth/2)
						arrowY=listTop-arrowHeight-fontHeight/2;
			}

		// With buttonH2 6, boxBottom is 200.
		if(8<buttonH2) boxBottom=208-buttonH2;
		else boxBottom=200;
			String name=(String)data[1];
			if(data[2]!=null)name+="\n"+data[2];

			boxLeft = btnw+buttonH2;
			titleLines = AppUtils.DrawHelper.wrapText(name, textIndent, textStyle);

			// Example: boxTop 146, boxBottom 200, fontHeight 12, lineGap 2: (54+2)/14 = 4 lines.
			// When more lines exist, the text is re-wrapped narrower and the marker goes into the
			// freed column.
			visibleLines=(boxBottom-boxTop+lineGap)/(fontHeight+lineGap);
			canScrollUp=false;
			if(visibleLines<titleLines.length){
				canScrollDown=true;
				// leave room for the scroll marker
				textIndent-=(2*markerSize+1);
				titleLines = AppUtils.DrawHelper.wrapText(name, textIndent, textStyle);
				markerX=boxLeft+textIndent+markerSize+1;
			} else
				canScrollDown=false;

			// only the name lines are centered
			String []tmp=AppUtils.DrawHelper.wrapText((String)data[1], textIndent, textStyle);
			titleX = new int[tmp.length];
			for(int i=0;i<tmp.length;i++){
				titleX[i]=boxLeft+textIndent/2-AppUtils.DrawHelper.measureText(tmp[i], textStyle)/2;
			}
			// Centers the block of visibleLines lines vertically in the box.
			textY=boxTop+(boxBottom-boxTop-(fontHeight*visibleLines)-lineGap*(visibleLines-1))/2;
			firstLine=0;
			canScrollUp=false;
			blinkCounter=0;
			blink=true;
			// Assigned here, at the end of a successful build, because state 3 is excluded from
			// the final assignment.
			super.state=3;
			}
		
		else if(newState==2||newState==1){

			arrowY=bottomY-arrowHeight;
			blink=true;
			blinkCounter=0;
			// The list title starts half a line below the top margin of 8.
			titleTop=8+lineHeight/2;
			lineGap=lineHeight/4;

			rowSpacing=3*lineHeight/4;

			String title;
			int extra=lineHeight;
			// The picker leaves a wider side margin than the group list, and its title comes from
			// string 29 instead of the group's name.
			if(newState==1){
			sideMargin=3*arrowHalfWidth/4+rowSpacing;
		title = (String) AppUtils.getValue(29, true);
			}
			else{
			sideMargin=arrowHalfWidth;
				title = (String)((Object[])entries.get(groups[groupIndex][0]))[1];
			}

			if(titleLines!=null){
				for(int i=0;i<titleLines.length;i++)
					titleLines[i]=null;
				titleLines=null;
			}
			
			titleLines = AppUtils.DrawHelper.wrapText(title, 208-2*sideMargin, fontStyle);
			titleX=new int[titleLines.length];
			for(int i=0;i<titleLines.length;i++)
			titleX[i]=208/2-AppUtils.DrawHelper.measureText(titleLines[i], fontStyle)/2;
			titleHeight=titleLines.length*(lineHeight+lineGap)-lineGap;

			if(rowsText!=null){
				for(int i=0;i<rowsText.length;i++)rowsText[i]=null;
				rowsText=null;
			}

			rowX=null;
			rowHeights=null;
			rowIcons=null;
			int max=0;
			int itemCount;

			String []rowLabels;
				if(newState==1){
					Object []labels=(Object[])AppUtils.getValue(43, true);
					String[] tmp = AppUtils.toStringArray(AppUtils.split("pt,en,fr,it,de,es", ','));
					itemCount = tmp.length;
					rowLabels = new String[itemCount];

					// labels hold language code / display name pairs
					for(int i=0;i<itemCount;i++) {
						int pos=-1;
						for(int j=0;j<labels.length;j++){
							if(((String)labels[j]).trim().equals(tmp[i].trim())) {
								pos=j;j=labels.length;
							}
						}
						if(pos==-1||pos==labels.length-1)
							rowLabels[i]=tmp[i];
						else rowLabels[i]=(String)labels[pos+1];
					}
					labels=null;

				}
				else {
					// Row count is the group's games, plus the own row for the home group, plus
					// the extra row when the group has a link.
					itemCount=groups[groupIndex].length-1;
					Object []data = (Object[])(entries.get(groups[groupIndex][0]));
					if (data[0].equals(homeId)){
						hasOwnEntry=true;
						itemCount++;
					}
					else hasOwnEntry=false;
				if(data[3]!=null){
					itemCount++;hasExtraEntry=true;
					}
					else hasExtraEntry=false;
					rowLabels = new String[itemCount];
					int i=0;
					for(i=0;i<groups[groupIndex].length-1;i++){
						rowLabels[i] = (String)((Object[])entries.get(groups[groupIndex][i+1]))[1];
					}

					if (hasOwnEntry) {rowLabels[i]=(String) AppUtils.getValue(5, false);i++;}
					if (hasExtraEntry) {
						rowLabels[i]=(String)data[2];
					}
					data=null;
				}

				rowHeights=new int[itemCount];

				rowX=new int[itemCount];

				rowsText=new String[itemCount][];
				rowIcons=new Image[itemCount];

				iconHeight=0;
				iconWidth=0;
				boolean hasIcons=false;
				int textWidth=208-(2*sideMargin);
				if(newState==2){
				int pos=0;
					for(int i=0;i<groups[groupIndex].length-1;i++){
				Object[] data = (Object[])entries.get(groups[groupIndex][i+1]);
				
					// Icon paths are turned into Images once and stored back in [4]; a failed load
					// nulls [4] so it is not tried again.
					if(data[4] instanceof String){
						try{
							data[4]=Image.createImage("/"+data[4]);
						}catch(Exception e){
							data[4]=null;
						}
					}
						if(data[4]!=null){
						rowIcons[i]=(Image)data[4];
							iconWidth=rowIcons[i].getWidth()>iconWidth?rowIcons[i].getWidth():iconWidth;
							iconHeight=rowIcons[i].getHeight()>iconHeight?rowIcons[i].getHeight():iconHeight;
						hasIcons=true;
						}
						else rowIcons[i]=null;
					pos++;
				}
				if(hasOwnEntry){
						rowIcons[pos]=null;
					pos++;
						}	
				Object[] data = (Object[])entries.get(groups[groupIndex][0]);
				if(hasExtraEntry&&data[4]!=null&&data[4] instanceof String){
					try{
							data[4]=Image.createImage("/"+data[4]);
						}catch(Exception e){
							data[4]=null;
						}
				}
					if(hasExtraEntry&&data[4]!=null){
							rowIcons[pos]=(Image)data[4];
							iconWidth=rowIcons[pos].getWidth()>iconWidth?rowIcons[pos].getWidth():iconWidth;
							iconHeight=rowIcons[pos].getHeight()>iconHeight?rowIcons[pos].getHeight():iconHeight;
						hasIcons=true;		
					}
					}

				// With any icon, text width shrinks by the widest icon plus one lineHeight gap.
				if(hasIcons)textWidth-=(extra+iconWidth);

			int height=0;
			for(int i=0;i<rowLabels.length;i++){
				rowsText[i] = AppUtils.DrawHelper.wrapText(rowLabels[i], textWidth, fontStyle);
				int tmp = rowsText[i].length * (lineHeight + lineGap) - lineGap;
				rowHeights[i]=tmp>iconHeight?tmp:iconHeight;

				height+=(rowHeights[i]+rowSpacing);
				if(newState==1){
				 for(int j=0;j<rowsText[i].length;j++){
					int w=AppUtils.DrawHelper.measureText(rowsText[i][j], fontStyle);
					max=w>max?w:max;
				}
				}
			}
			// Total list height without the spacing after the last row.
			int listBottom=height-rowSpacing;
			int textX=iconX=sideMargin;
			if(hasIcons) textX+=iconWidth+extra;
			// Picker rows share one x so the labels form a block centered on the widest one; game
			// rows start right of the icon column.
			for(int i=0;i<rowX.length;i++){
				if(newState==1)
				rowX[i]=208/2-max/2;
				else rowX[i]=textX;
			}
			contentTop=titleTop+titleHeight+lineHeight;
			// With several groups in state 2, rows stop above the side arrows instead of above the
			// footer.
			if(newState==2&&groups.length>1) scrollLimit=arrowY-lineHeight/2;
			else scrollLimit=bottomY-lineHeight/2;
			canScrollUp=false;
			// When the list is taller than the space, room is made for the scroll arrows.
			// Otherwise the list is centered, e.g. limit 180, contentTop 60, listBottom 80 gives
			// contentTop 80 and scrollLimit 160.
			canScrollDown=scrollable=listBottom>scrollLimit-contentTop;
			if(scrollable){
				contentTop+=(3*scrollArrowHeight/2)-lineHeight/2;
				
				if(newState==2&&groups.length>1)scrollLimit=arrowY<208-(3*scrollArrowHeight/2)?arrowY-lineHeight/2:208-(3*scrollArrowHeight/2)-lineHeight/2;
				else scrollLimit=208-bottomY>3*scrollArrowHeight/2?bottomY-lineHeight/2:208-(3*scrollArrowHeight/2)-lineHeight;
			}
			else {
				contentTop+=(scrollLimit-contentTop-listBottom)/2;
				scrollLimit=contentTop+listBottom;
			}

			// restore the cursor on the game the view came from
			if(itemIndex>1){
				int steps=itemIndex-1;
				selectedItem=0;
				scrollRow=0;
				itemIndex=1;
				for(int i=0;i<steps;i++){
					moveSelectionDown();
				}
			}
			else {selectedItem=0;scrollRow=0;itemIndex=0;}
		}
		else if(newState==5){
			int indexOf=moreGamesUrl.indexOf("http://");
			if(indexOf!=-1)
				moreGamesUrl=moreGamesUrl.substring(indexOf+7,moreGamesUrl.length());
			showMessage(AppUtils.getValue(2,false)+moreGamesUrl+AppUtils.getValue(14,false),lineHeight/3,192);
		}
		else if(newState==6){
			// State 6 uses the full screen width instead of the 208 layout.
			showMessage((String)AppUtils.getValue(20,false),lineHeight/3,AppUtils.DrawHelper.screenWidth-16);
		}
		else if(newState==4){
			showMessage((String)AppUtils.getValue(3,false),lineHeight/3,192);
		}
		else if(newState==13){
			Object []data = (Object[])entries.get(groups[groupIndex][itemIndex]);
			String s=(String)AppUtils.getValue(7,false);
			String s1=(String)AppUtils.getValue(19,false);
			String s2=(String)data[3];
			showMessage(s+"\n"+s1+s2,lineHeight/3,192);
		}
		else if(newState==14){
			showMessage((String)AppUtils.getValue(11,false),lineHeight/3,192);
		}
		else if(newState==9){
			showMessage((String)AppUtils.getValue(24,false),lineHeight/3,192);
		}
		else if(numericMode&&newState==10){
			if(numberBox==null){
				// The box takes up to 13 characters; constraint 3 is TextField.PHONENUMBER. Its
				// commands go to DrawHelper, which is expected to reach onCommand.
				numberBox=new TextBox("Enter number","",13,3);
				numberBox.addCommand(okCommand);
				numberBox.addCommand(backCommand);
				numberBox.setCommandListener(AppUtils.DrawHelper);
			}
			AppUtils.DrawHelper.show(numberBox);
		}
		else if(numericMode&&newState==11){
			if(inputPrompt==null){
				inputPrompt=(String)AppUtils.getValue(17,false);
				labelWidth=AppUtils.DrawHelper.measureText(inputPrompt,fontStyle);
			}
			showMessage(inputPrompt,lineHeight/3,192);
			// The request carries the product id, the number with ":suffix" when a suffix is set,
			// and a message made of label 19 and the game's code.
			String code=(String)((Object[])entries.get(groups[groupIndex][itemIndex]))[3];
			String label=(String)AppUtils.getValue(19,false);
			String message=label+" "+code;
			String number=numberBox.getString();
			String suffix=(String)AppUtils.getValue(42,true);
			if(suffix!=null&&!"".equals(suffix))
				number=number+":"+suffix;
			errorCode=0;
			// errorCode is reset before sending; if the request cannot be sent, the screen returns
			// to returnState.
			if(!AppUtils.DrawHelper.sendRequest(2,new Object[]{new Integer(AppUtils.DrawHelper.productId),number,message},false))
				setState(returnState);
		}
		else if(numericMode&&newState==12){
			String s=null;
			// Only error codes 1 and 2 have a message; any other value returns to returnState at
			// once.
			switch(errorCode){
			case 1:
				s=(String)AppUtils.getValue(21,false);
				break;
			case 2:
				s=(String)AppUtils.getValue(23,false);
				break;
			default:
				break;
			}
			if(s!=null)
				showMessage(s,lineHeight/3,192);
			else {
				setState(returnState);
				return;
			}
		}
			// State 3 sets super.state itself only when its build finishes, so a redirect made
			// while building it is not overwritten.
			if(newState!=3)

				super.state=newState;
		}catch(Exception e){}
	}
	private void showMessage(String data,int spacing,int maxWidth){
			// Text fills from a top margin of 8 down to the footer, and each wrapped line is
			// centered around maxWidth/2.
			boxTop=8;
			boxBottom=bottomY;
			lineGap=spacing;

			if(titleLines!=null){
				for(int i=0;i<titleLines.length;i++)
					titleLines[i]=null;
				titleLines=null;
			}

			titleLines = AppUtils.DrawHelper.wrapText(data, maxWidth-16, fontStyle);
			titleX=new int[titleLines.length];
			textIndent=0;
			
			for(int i=0;i<titleX.length;i++){
				titleX[i]=maxWidth/2-AppUtils.DrawHelper.measureText(titleLines[i], fontStyle)/2;
			}

			canScrollUp=false;
			// Example: bottomY 188, lineHeight 16, spacing 5 gives (180+5)/21 = 8 lines. If lines
			// remain, the box shrinks to leave room for both scroll arrows and text starts at its
			// top; otherwise the block is centered.
			visibleLines=(boxBottom-boxTop+spacing)/(lineHeight+spacing);
			if(visibleLines>titleLines.length)visibleLines=titleLines.length;
			canScrollDown=visibleLines<titleLines.length;
			if(canScrollDown){
				// make room for the scroll arrows
				boxTop+=3*scrollArrowHeight/2;
				boxBottom=208-bottomY>3*scrollArrowHeight/2?bottomY:208-3*scrollArrowHeight/2;
				visibleLines=(boxBottom-boxTop+spacing)/(lineHeight+spacing);
				if(visibleLines>titleLines.length)visibleLines=titleLines.length;
				textY=boxTop;
			}
			else
				textY=boxTop+(boxBottom-boxTop-lineHeight*visibleLines-spacing*(visibleLines-1))/2;
			firstLine=0;
			canScrollUp=false;
	}

	public void onCommand(Command command) {
		// Commands are handled only in numeric mode: ok maps to action 1 and back to action 2, the
		// same actions handleKey filters out.
		if (!numericMode) return;
		if (command==okCommand)         handleAction(1);
		else if (command==backCommand)  handleAction(2);
	}

}
