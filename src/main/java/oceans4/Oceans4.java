package oceans4;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Oceans4 extends MIDlet implements Runnable
{
	OceanCanvas view;

	Thread thread = null;		//Main game thread
	boolean running = false;
	RecordStore store;			//Record Store for the application
	String storeName = "summer";	//Record Store for the scores

	//Screens
	int screenState;

	//Display
	Display display;

	//Resources
	int progressValue = -1;
	String [] languageCodes = {"E","I","F","D","S"};
	/**
	 * Line where the game help starts in each help file, in the same order as languageCodes.
	 */
	int [] gameHelpOffsets = {53,62,57,39,62};		//Offset in help text screen
	int languageIndex = 0;

	//File buffer
	byte buffer[];
	int bufferCapacity = 6000;
	int readPos;
	int recordSize = 2048;		//Size of the scores record

	//Menu background
	int [] gradientStart = {125,157,245};
	int [] gradientEnd = {6,43,145};
	int turnAngle = 2;							//Wheel scene rotation step
	int angleDelta = turnAngle;

	int [] fishWidths = new int [2];
	int [] fishHeights = new int [2];
	int [] fishX = new int [2];
	int [] fishY = new int [2];
	int [] fishSpeeds = {4,4};
	int [] fishFacing = {0,0};
	int [] fishAngles = new int [2];
	int waveOffset = 0;
	int waveStep = 3;
	int waveAngle;

	//Menus
	int [][] menuRowY;		//The y coordinate for each item in each menu
	int textTop;			//Y of first row of text display
	int textY;				//Y of first row of text display
	int scrollOffset;		//Offset (in items) in text display

	long lastBubbleTime = 0;
	long bubbleDelay = 6000;
	int jitterRange = 500;

	//Main Menu
	int menuCount = 6;		//Menu
	/**
	 * Each size must match the number of rows in menuIcons for that menu.
	 */
	int [] menuSizes = {6,3,4,4,4,3};
	int [] menuSelection = {0,0,0,0,2,1};
	/**
	 * -1 marks a row with no text, which paintMenu skips.
	 */
	int [][] menuIcons = {				//Resources for icons of menus
			{2,3,4,5,6,7},			//Main menu
			{8,9,7},				//Options menu
			{10,12,13,7},			//Sound menu
			{14,3,5,15},			//Pause menu
			{-1,16,17,18},			//Wait menu
			{-1,25,-1}				//Scores menu
	};
	//Options
	int maxLevel = 4;		//Highest selectable level
	int level = 1;
	//Name entry display
	int titleCount = 3;
	String [] titles = new String[titleCount];
	int [] titleY = new int[titleCount];
	int scrollLeft = -1000;
	int scrollRight = 1000;
	int scrollStep = 2;

	//Highscores
	int scoreCount = 10;
	int nameLength = 6;
	int recordId;
	int keyPressCount = 0;			//Number of keys pressed while entering name
	String [] scoreNames = new String[scoreCount];
	int [] scores = new int[scoreCount];

	//Text displays
	String [] textLines = null;

	//Text scrolling
	boolean scrolling = false;	//Shows if text is scrolling
	/**
	 * Text scroll speed ranges from -scrollMax to scrollMax pixels a frame and goes back to
	 * scrollBase when no key is held.
	 */
	int scrollBase = 2,scrollMax = 5;
	int scrollVelocity = scrollBase;

	//Music options menu
	int volumeLevel = 5;	//Volume level (0-10)
	int musicOption = 2;	//2 = music	1 = sound effects	0 = off
	boolean inGame = false;

	// The constructor.  It gets the display
	 //and creates the canvas that's
	 //going to be drawn onto the screen.
	public Oceans4()
	{
	  buffer = new byte[bufferCapacity];
	  menuRowY = new int[menuCount][];
	  display = Display.getDisplay(this);
	  view = new OceanCanvas(this);
	  view.setScreenSize(128,128);

	  // Makes a new thread
	  thread = new Thread(this);

	  // The game thread starts here, before startApp has made the canvas current. run switches to
	  // full screen and plays the whole sequence.
	  thread.start();	//Start game thread
	  // start() calls the run() method
	} // end of constructor

	//Write a new record to the options file
	final void appendRecord(String text)
	{
		byte [] bytes;
		bytes = text.getBytes();
		try
		{
			store.addRecord(bytes,0,bytes.length);
		}
		catch (Exception error) {}	// catch any exception.
	}

	//Close the store opened
	final void closeStore()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception error) {}	// catch any exception.
	}

	//Delete the specified record store
	final void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception error) {}	// catch any exception.
	}

	//Read the options
	final void loadOptions()
	{
		openStore("Options");
		String check = readRecord(1);
		// readRecord returns the literal "null" on failure, and == matches it because both are the
		// same interned string literal. With no options record yet, the defaults stay.
		if (check=="null") {closeStore(); return;}
		// Ids 1 to 3 follow the write order in saveOptions.
		musicOption = Integer.parseInt(readRecord(1));
		volumeLevel = Integer.parseInt(readRecord(2));
		level = Integer.parseInt(readRecord(3));
		closeStore();
	}

	//Main sequence in the game
	final void playSequence()
	{
		//Splash Screen
		for (int i=0;i<10;i++)
		{
			Thread.yield();
			try{Thread.sleep(100);}
			catch (InterruptedException e) {}
		}
		view.setScreenSize(208,300);
		view.initBuffers();
		view.resetScene();
		showSplash();
		// spinWheel returns 1 to 5, so languageIndex is 1-based and every use of it subtracts 1.
		languageIndex = spinWheel();								//Show language selection wheel

		//Menu texts
		int lineCount = loadTextResource("/res/menuTexts_"+ languageCodes[languageIndex-1] + ".txt",-1,-1);
		view.texts = readLines(lineCount);									//Split into lines
		view.paintMode = view.loadingMode;
		drawProgress(30);

		//Background music
		view.loadSound(2,"/res/waltz.mid","audio/midi");
		drawProgress(60);

		loadMenuResources();
		loadOptions();
		// Example: volumeLevel 5 gives 50.
		view.volume = volumeLevel*10;				//Get volume number 100,90,80

		drawProgress(100);
		runMainMenu();

		destroyApp(false);		//When finished, ask midlet to exit
	}

	final void openStore(String name)
	{
		try
		{
			store = RecordStore.openRecordStore(name,true);
		}
		catch (Exception error) {}	// catch any exception.
	}

	//Read the specified record
	final String readRecord(int i)
	{
		String text = "";
		byte[] bytes = null;
		try
		{
			bytes = store.getRecord(i);
			for(int j=0;j<bytes.length;j++)
			{
				// Each byte becomes one char, so records are read as single-byte text.
				text = text + (char)bytes[j];
			}
		}
		//Error will be reported when open returns null record
		catch (Exception error) {return "null";}
		return text;
	}

	final void saveOptions()
	{
		// Deleting first restarts record numbering at 1, so musicOption, volumeLevel and level
		// land in records 1, 2 and 3, where loadOptions reads them.
		deleteStore("Options");
		openStore("Options");
		appendRecord(Integer.toString(musicOption));
		appendRecord(Integer.toString(volumeLevel));
		appendRecord(Integer.toString(level));
		closeStore();
	}

	//Write a 32 bit integer to length 4 byte array
	final int writeInt(int number,byte [] bytes,int offset)
	{
		// Low byte first, the layout readInt expects. Example: 10000 is written as 0x10, 0x27, 0,
		// 0. Returns the offset just past the four bytes.
		bytes[offset] = (byte)number;
		bytes[offset+1] = (byte)(number >> 8);
		bytes[offset+2] = (byte)(number >> 16);
		bytes[offset+3] = (byte)(number >> 24);
		return offset+4;
	}

	//Store a string in the bytes
	final int writeName(String name,byte [] bytes,int offset)
	{
		byte [] temp = name.getBytes();
		// A name always takes exactly nameLength bytes: shorter names are padded with spaces and
		// longer ones cut, so readString can read a fixed width. Each score entry is 6 name bytes
		// plus 4 score bytes, so the 10 entries use 100 bytes of the record.
		for (int i=0;i<nameLength;i++)			//Fill the whole name's space
		{
			if (i<temp.length) bytes[offset+i] = temp[i];
				else bytes[offset+i] = ' ';
		}
		return offset+nameLength;
	}

	//Ask whether to quit, returns true if confirmed
	final boolean confirmQuit()
	{
		boolean quit = false;
		boolean asking = false;
		int mode = 4;		//This is the Wait Menu mode

		// Rows 0 and 1 of this menu are never selected. The selection only toggles between 2 and
		// 3, and only 3 confirms quitting.
		menuSelection[mode] = 2;		//Reset the selection each time
		screenState = mode;				//Set screen State
		asking = true;

		view.clearScreen();
		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[mode],0);
		setMenuX(menuSelection[mode],1);

		while (asking)		//While nothing selected
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			spawnBubble();		//Create a bubble if the time passed
			view.updateSprites();		//Update sprites
			animateSelection(mode,menuSelection[mode]);
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
			//Respond to input
			if (view.keys[Canvas.FIRE]||view.isKeyDown(Canvas.KEY_NUM5))
			{
				playSound();
				view.clearKeys();
				if (menuSelection[mode] ==3)
				{
					quit = true;
				}
				asking = false;
			}
			else if (view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM8))
			{
				playSound();
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM8);
				if (menuSelection[mode] == 2) menuSelection[mode] = 3;
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			else if (view.keys[Canvas.UP]||view.isKeyDown(Canvas.KEY_NUM2))
			{
				playSound();
				view.keys[Canvas.UP] = false;		//key no longer pressed
				view.releaseKey(Canvas.KEY_NUM2);		//2 key no longer pressed
				if (menuSelection[mode] == 3) menuSelection[mode] = 2;
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
		}
		return quit;
	}

	//Convert sequence of CR LF terminated lines to array in buffer
	final String[] readLines(int count)
	{
		int j = 0,k = 0;
		String [] lines;

		// count is the LF count returned by loadTextResource. Zero or less means nothing was
		// loaded and gives null, not an empty array.
		if (count <=0)
		{
			return null;
		}

		//Convert to lines
		lines = new String [count];
		for (j=0;j<count;j++)
		{
			lines[j] = "";
			// Each line must end in CR LF. The scan stops at byte 13, and the step after the loop
			// skips it together with the byte that follows. count must not exceed the number of
			// lines loaded, because the buffer past the text is all byte 10 and has no 13 to stop
			// on.
			while (buffer[k] != 13)
			{
				 lines[j] = lines[j] + (char)buffer[k++];
			}
			k=k+2;					//There's also a 10 attach to 13
		}
		return lines;
	}

	// destroyApp( ) is defined by MIDlet.  In this application,
	 //it tells the MIDlet to exit.
	 public final void destroyApp(boolean unconditional)
	 {
	  //Really close the midlet
	  notifyDestroyed();
	 } // end of destroyApp( )

	//Returns if there are any scores in the store
	final boolean hasSavedScores()
	{
		RecordStore store = null;
		int records = 0;
		try
		{
		  store = RecordStore.openRecordStore(storeName,false);
		  // With create false, opening fails if no score store exists, and records then stays 0.
		  // The store is closed only when it holds records.
		  records = store.getNumRecords();
		}
		catch(Exception Error) {}

		//Close it if created
		if (records>0)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception Error) {}
		}

		if (records>0)
		{
			return true;
		}
		return false;
	}

	//Spin the wheel of fortune
	final int spinWheel()
	{
		view.clearKeys();
		view.loadImage(19,"freccia");
		boolean fired = false;
		int i=0,j=0,k=0,selection=0;
		int angle = 0;
		int [] x = new int[5];
		int [] y = new int[5];
		while (!fired)
		{
			view.updateSprites();

			//Turn the wheel one way
			if (view.keys[Canvas.LEFT] || view.keys[Canvas.UP] || view.isKeyDown(Canvas.KEY_NUM4) || view.isKeyDown(Canvas.KEY_NUM2))
			{
				view.keys[Canvas.LEFT] = false;
				view.keys[Canvas.UP] = false;		//2 key no longer pressed
				view.releaseKey(Canvas.KEY_NUM4); view.releaseKey(Canvas.KEY_NUM2);
				// Adding 360 - 2*turnAngle is a step of -4 degrees that keeps angle non-negative
				// under %360. angleDelta is a field and only keys change it, so the wheel keeps
				// turning in the last chosen direction, at 2 degrees a frame before any key is
				// pressed.
				angleDelta = 360-2*turnAngle;
			}

			//Turn the wheel the other way
			else if (view.keys[Canvas.RIGHT]||view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM6) || view.isKeyDown(Canvas.KEY_NUM8))
			{
				view.keys[Canvas.RIGHT] = false;
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM6); view.releaseKey(Canvas.KEY_NUM8);

				angleDelta = 2*turnAngle;
			}

			//Fire selects the number
			else if (view.keys[Canvas.FIRE] || view.isKeyDown(Canvas.KEY_NUM5))
			{
				view.keys[Canvas.FIRE] = false;		//key no longer pressed
				view.releaseKey(Canvas.KEY_NUM5);		//5 key no longer pressed
				//Get the selected number from the angle
				j = (angle/72)+1;
				k = 7-j;
				selection = k%5;
				if (selection ==0)
				{
					selection = 5;
				}
				fired = true;
			}
			if (!fired)
			{
				angle = (angle + angleDelta)%360;
			}
			else
			{
				k = angle/72;
				// Snaps to the chosen sector's start plus 15 degrees for the final drawing.
				angle = k*72 + 15;
			}
			view.clearScreen();
			for (i=0;i<5;i++)					//Display the 5 numbers
			{
				// Number i+1 sits 72 degrees after number i. The sum is reduced mod 360 to stay a
				// valid sinTable and cosTable index.
				int position = (angle + i*72)%360;
				x[i] = view.centerX - 10 + (view.sinTable[position]>>1);
				y[i] = view.centerY - 5 + (view.cosTable[position]>>1);
				view.drawNumber(i+1,x[i],y[i],1);
			}
			view.drawImage(view.bufferGraphics,19,view.centerX,view.screenHeight-2,Graphics.HCENTER|Graphics.BOTTOM);
			view.repaintScreen();
			view.sleepFrame(100);
		}
		System.out.println("angolo finale "+angle);
		view.waitMillis(2000);
		view.images[19] = null;		//Another resource
		System.gc();
		return selection;
	}

	final boolean runPauseMenu()
	{
		boolean pauseMenu = false;
		int mode = 3;				//Pause Menu
		boolean endGame = false;

		menuSelection[mode] = 0;		//Reset to Continue for each game
		screenState = mode;
		pauseMenu = true;

		view.clearScreen();
		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[mode],0);
		setMenuX(menuSelection[mode],1);

		while (pauseMenu)		//While not Continue selected in Pause Menu
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			spawnBubble();		//Create a bubble if the time passed
			view.updateSprites();		//Update sprites
			animateSelection(mode,menuSelection[mode]);
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
			//Respond to input
			if (view.keys[Canvas.FIRE]||view.isKeyDown(Canvas.KEY_NUM5))
			{
				playSound();
				view.clearKeys();
				if (menuSelection[mode]==0)
				{
					pauseMenu = false;
				}
				else if (menuSelection[mode]==1)		//Options menu
				{
					runOptionsMenu();
					screenState = mode;			//Reset screen
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[mode]==2)
				{
					view.paintMode = view.textMode;
					showText(1,true);
					view.paintMode = view.menuMode;
					screenState = mode;			//Reset screen
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[mode]==3)
				{
					endGame = confirmQuit();

					//Run menu mode again
					screenState = mode;
					if (!endGame)
					{
						paintGradient();
						view.repaintScreen();
					}
					pauseMenu = !endGame;
				}
			}
			else if (view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM8))
			{
				playSound();
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM8);
				// Down wraps to row 0. Moving up uses (x - 1 + size) % size, which keeps the
				// result non-negative when leaving row 0.
				menuSelection[mode] = (menuSelection[mode]+1)%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			else if (view.keys[Canvas.UP]||view.isKeyDown(Canvas.KEY_NUM2))
			{
				playSound();
				view.keys[Canvas.UP] = false;		//key no longer pressed
				view.releaseKey(Canvas.KEY_NUM2);		//2 key no longer pressed
				menuSelection[mode] = (menuSelection[mode]-1+menuSizes[mode])%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
		}

		if (musicOption==2) view.stopSound(2);		//Stop window music if playing
		return endGame;
	}

	final void waitForFire()
	{
		screenState = 5;		//Scores menu
		int mode = 5;
		boolean selected = false;

		view.resetScene();
		view.clearScreen();
		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[mode],0);
		setMenuX(menuSelection[mode],1);

		while (!selected)		//Wait for fire
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			//Create a bubble if the time passed
			spawnBubble();

			view.updateSprites();		//Update sprites
			animateSelection(mode,menuSelection[mode]);

			//Respond to input
			if (view.keys[Canvas.FIRE]||view.isKeyDown(Canvas.KEY_NUM5))
			{
				playSound();
				view.clearKeys();
				selected = true;
			}
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
		}
	}

	//View text and credits screens
	final void showText(int index,boolean help)
	{
		boolean scrollingForward = false;
		boolean scrollingBackwards = false;
		scrollOffset = 0;
		if (index==0)
		{
			// The credits file needs at least six lines, because the version from the application
			// descriptor is appended to the sixth.
			textLines = readLines(loadTextResource("/res/credits_"+languageCodes[languageIndex-1]+".txt",-1,-1));
			//Add version number to the end of the string
			textLines[5] = textLines[5] + getAppProperty("MIDlet-Version");
		}
		else if (index ==1)
		{
			textLines = readLines(loadTextResource("/res/help_"+languageCodes[languageIndex-1]+".txt",-1,-1));
			if (help) scrollOffset = gameHelpOffsets[languageIndex-1];
		}

		textY = view.screenHeight-1 - scrollOffset*20;
		// One font height above the top: a line counts as gone once its top is above this.
		textTop = -view.font.getHeight();
		waveAngle = 0;
		paintGradient();
		scrolling = true;
		while (scrolling)
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);
			view.updateSprites();

			Thread.yield();

			spawnBubble();
			//Update position of text
			textY -= scrollVelocity;
			waveAngle = (waveAngle+15)%360;		//Update wave dislacement

			//Break out with fire
			if (view.isKeyDown(Canvas.KEY_NUM5) || view.keys[Canvas.FIRE])
			{
				view.clearKeys();		//Clean previous pressed key
				scrolling = false;
			}
			//Scroll back
			else if (view.keys[Canvas.UP] || view.isKeyDown(Canvas.KEY_NUM2))
			{
				scrollingBackwards = true;
			}
			//Scroll forward
			else if (view.keys[Canvas.DOWN] || view.isKeyDown(Canvas.KEY_NUM8))
			{
				scrollingForward = true;
			}
			else
			{
				view.clearKeys();
				scrollingForward = false;
				scrollingBackwards = false;
				scrollVelocity = scrollBase;
			}

			//Change velocity
			if (scrollingForward)
			{
				if (scrollVelocity < scrollMax) scrollVelocity++;
			}
			else if (scrollingBackwards)
			{
				if (scrollVelocity > -scrollMax) scrollVelocity--;
			}

			view.repaintScreen();
			view.sleepFrame(100);
		}
		//Free space
		textLines = null;
		System.gc();
	}

	final void paintScores(Graphics g)
	{
		int i = 0, j = 0;
		int rowHeight = 0;

		//Menu title
		view.drawOutlinedText(g,view.texts[23],view.centerX,10,Graphics.TOP | Graphics.HCENTER,0xffffff,0xceefff);
		int topSpace = view.centerY/3;
		int leftSpace = view.centerX/3;
		// Example: height 300 and centerY 150 give topSpace 50 and rows (300 - 100)/10 + 2 = 22
		// pixels apart.
		rowHeight = (view.screenHeight-2*topSpace)/scoreCount+2;
		int scoreStartX,nameStartX;

		g.setColor(0xffffff);

		//Draw fish for ranking area (behind text)
		for (i=0;i<2;i++)
		{
			// Same behind and in-front split as in paintMenu.
			if (fishAngles[i] >=0 && fishAngles[i] <180)
			{
				paintFish(g,-1,i);
			}
		}

		//Write the scores
		for (i=0;i<scoreCount;i++)
		{
			//Rank
			String number = Integer.toString(i+1);
			// Right-aligns the rank at leftSpace. Characters are drawn one at a time so each gets
			// its own wave offset, and x moves on by the previous character's width.
			int rankX = leftSpace - view.font.stringWidth(number);
			//Individual letter
			for (j=0;j<number.length();j++)
			{
				if (j>0) rankX += view.font.stringWidth(number.substring(j-1,j));
				//Compute y from formula
				int topY = topSpace + i*rowHeight + waveOffsetFor(rankX);
				g.drawString(number.substring(j,j+1),rankX,topY,Graphics.TOP | Graphics.LEFT);
			}

			//Name
			nameStartX = 2*leftSpace;
			for (j=0;j<scoreNames[i].length();j++)
			{
				if (j>0) nameStartX += view.font.stringWidth(scoreNames[i].substring(j-1,j));
				//Compute y from formula
				int topY = topSpace + i*rowHeight + waveOffsetFor(nameStartX);
				g.drawString(scoreNames[i].substring(j,j+1),nameStartX,topY,Graphics.TOP | Graphics.LEFT);
			}

			//Score
			number = Integer.toString(scores[i]);
			scoreStartX = view.screenWidth - leftSpace - view.font.stringWidth(number);
			//Letter by letter
			for (j=0;j<number.length();j++)
			{
				if (j>0) scoreStartX += view.font.stringWidth(number.substring(j-1,j));
				//Compute y from formula
				int topY = topSpace + i*rowHeight + waveOffsetFor(scoreStartX);
				g.drawString(number.substring(j,j+1),scoreStartX,topY,Graphics.TOP | Graphics.LEFT);
			}
		}

		//Draw remaining fish above text
		for (i=0;i<2;i++)
		{
			if (fishAngles[i] >=180 && fishAngles[i]<360)
			{
				paintFish(g,-1,i);
			}
		}

		//Bottom title
		view.drawOutlinedText(g,view.texts[22],view.screenWidth-1,view.screenHeight-1,Graphics.BOTTOM | Graphics.RIGHT,0xffffff,0xceefff);
	}

	//Temporarily show centered text
	final void showBanner(int value)
	{
		view.fullRepaint = true;
		if (value <0)
		{
			// A negative value draws the loading background. A value of 0 or more only sets
			// progressValue for the repaint.
			paintGradient();		//Create background

			//Key press
			view.drawKeyHints();
			//Draw watermark title
			view.drawOutlinedText(view.bufferGraphics,view.texts[24],view.centerX,25,Graphics.TOP | Graphics.HCENTER,0xffffff,0xceefff);
		}
		progressValue = value;
		view.repaintScreen();
	}

	//Show image loading progress (can use throughout)
	final void drawProgress(int value)
	{
		int length = view.centerX;
		progressValue = -1;
		paintGradient();
		view.bufferGraphics.setColor(0xff0000);			//The red line
		view.bufferGraphics.drawRect(view.centerX-length/2,view.centerY-5,length,10);
		// value is a percentage of a bar centerX wide. Example: centerX 104 and value 60 fill 62
		// pixels.
		view.bufferGraphics.fillRect(view.centerX-length/2,view.centerY-5,value*length/100,10);
		view.repaintScreen();
	}

	//Main menu of game (center wave)
	final void runMainMenu()
	{
		boolean exitMenu = false;

		loadScores();
		menuSelection[0] = 0;
		layoutMenus();
		view.paintMode = view.menuMode;
		exitMenu = false;
		view.resetScene();
		view.clearScreen();

		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[0],0);
		setMenuX(menuSelection[0],1);

		if (musicOption==2) view.playSound(2,1,view.volume,-1);
		while (!exitMenu)		//While not quit selected in Main Menu
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			//Create a bubble if the time passed
			spawnBubble();
			//Coordinates are computed in separate PaintScreen function
			view.updateSprites();		//Update sprites
			animateSelection(0,menuSelection[0]);
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
			//Respond to input
			if (view.isKeyDown(Canvas.KEY_NUM5) || view.keys[Canvas.FIRE])
			{
				playSound();
				view.clearKeys();
				if (menuSelection[0]==0)
				{
					view.paintMode = view.loadingMode;
					showBanner(-1);
					if (musicOption ==2) view.stopSound(2);
					// Menu images are freed before the game images load and reloaded after the
					// game, so the two sets are never held together.
					releaseImages();
					startGame();
					screenState = 0;
					loadMenuResources();
					view.paintMode = view.menuMode;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[0]==1)		//Options menu
				{
					runOptionsMenu();
					screenState = 0;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[0]==2)
				{
					view.paintMode = view.scoresMode;
					showHighScores();
					view.paintMode = view.menuMode;
					screenState = 0;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[0]==3)
				{
					view.paintMode = view.textMode;
					showText(1,false);
					view.paintMode = view.menuMode;
					screenState = 0;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[0]==4)
				{
					view.paintMode = view.textMode;
					showText(0,false);
					view.paintMode = view.menuMode;
					screenState = 0;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[0]==5)
				{
					exitMenu = confirmQuit();
					screenState = 0;
					if (!exitMenu)
					{
						paintGradient();
						view.repaintScreen();
					}
				}
			}
			else if (view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM8))
			{
				playSound();
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM8);
				menuSelection[0] = (menuSelection[0]+1)%menuSizes[0];
				setMenuX(menuSelection[0],0);
				setMenuX(menuSelection[0],1);
			}
			else if (view.keys[Canvas.UP]||view.isKeyDown(Canvas.KEY_NUM2))
			{
				playSound();
				view.releaseKey(Canvas.KEY_NUM2);
				view.keys[Canvas.UP] = false;		//key no longer pressed
				menuSelection[0] = (menuSelection[0]-1+menuSizes[0])%menuSizes[0];
				setMenuX(menuSelection[0],0);
				setMenuX(menuSelection[0],1);
			}
		}
		//Stop window music if playing
		if (musicOption ==2) view.stopSound(2);
	}

	//Draw background gradient
	final void paintGradient()
	{
		int i =0,j=0;
		view.bufferGraphics.setColor(0xff);
		view.bufferGraphics.setClip(0,0,view.screenWidth,view.screenHeight);

		int [] gradient = new int[3];
		int r = gradientStart[0];
		int g = gradientStart[1];
		int b = gradientStart[2];
		for (i=0;i<3;i++)
		{
			// Per-row step in fixed point with 7 fraction bits, so a channel still changes
			// smoothly when its colour span is smaller than the screen height. Example with height
			// 300: red goes from 125 to 6, the step is 128*(-119)/300 = -50, and at row 299
			// (-50*299)>>7 = -117 gives red 8.
			gradient[i] = 128*(gradientEnd[i]-gradientStart[i])/view.screenHeight;
		}
		for (j=0;j<view.screenHeight;j++)
		{
			r = gradientStart[0] + ((gradient[0]*j)>>7);
			g = gradientStart[1] + ((gradient[1]*j)>>7);
			b = gradientStart[2] + ((gradient[2]*j)>>7);
			// Clamping keeps rounding in the steps above from leaving 0 to 255.
			r = Math.min(255,Math.max(0,r));
			g = Math.min(255,Math.max(0,g));
			b = Math.min(255,Math.max(0,b));
			view.bufferGraphics.setColor(r,g,b);
			view.bufferGraphics.drawLine(0,j,view.screenWidth,j);
		}
	}

	//Draw elements of the menu screens
	final void paintMenu(Graphics g)
	{
		int i = 0;

		//Wait menu image
		if (screenState == 4)
		{
			// Image 5 is a strip of frames 2*pauseOffset wide. The clip shows one frame at the
			// centre, and middleX 3 or 5 picks frame 1 or 2. Example: image width 100 gives
			// pauseOffset 10, a 20-pixel clip, and image pixels 20 to 39 or 40 to 59.
			int pauseOffset = view.imageWidth(5)/10;
			int middleX = 3;
			if (menuSelection[4]==3) middleX = 5;
			int imageY = menuRowY[screenState][0] - pauseOffset + view.floatOffset(1);
			g.setClip(view.centerX - pauseOffset,imageY,pauseOffset*2,pauseOffset*2);
			view.drawImage(g,5,view.centerX - middleX*pauseOffset,imageY,Graphics.TOP | Graphics.LEFT);
			g.setClip(0,0,view.screenWidth,view.screenHeight);
		}

		//Background fish
		for (i=0;i<2;i++)
		{
			// Angles 0 to 179 are drawn before the text and 180 to 359 after it, so the fish seem
			// to swim behind the rows and then in front of them.
			if (fishAngles[i] >=0 && fishAngles[i] <180)
			{
				paintFish(g,menuSelection[screenState],i);
			}
		}

		//Paint the icons
		for (i =0;i<menuSizes[screenState];i++)
		{
			//Menu text icon (not empty)
			if (menuIcons[screenState][i]>-1)
			{
				//Menu title
				int anchor = Graphics.TOP | Graphics.HCENTER;
				int x = view.centerX;
				//Volume row of the sound menu
				if (screenState == 2 && i ==2)
				{
					x = 3;
					anchor = Graphics.TOP | Graphics.LEFT;
				}
				view.drawOutlinedText(g,view.texts[menuIcons[screenState][i]],x,menuRowY[screenState][i],anchor,0xffffff,0xceefff);

				//Music Option Menu Bubbles (blue)
				if (screenState ==2 && i==2)
				{
					int imageX = view.textWidth(view.texts[menuIcons[screenState][i]],1,0);
					for (int j=1;j<=volumeLevel;j++)
					{
						view.drawImage(g,2,imageX-8+(j-1)*(view.imageWidth(2)+2),menuRowY[screenState][i],Graphics.TOP | Graphics.LEFT);
						//Grey out when sound is off
						if (musicOption ==0)
						{
							view.drawImage(g,3,imageX-8+(j-1)*(view.imageWidth(2)+2),menuRowY[screenState][i],Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				else if (screenState ==1 && i==1)				//Level selection
				{
					int imageX = view.centerX-10-(view.imageWidth(2)+2)*2;
					for (int j=1;j<=level;j++)
					{
						view.drawImage(g,2,imageX+(j-1)*(view.imageWidth(2)+2)+10,menuRowY[screenState][i]+view.imageHeight(9)+10,Graphics.TOP | Graphics.LEFT);
						if (inGame)
						{
							view.drawImage(g,3,imageX+(j-1)*(view.imageWidth(2)+2)+10,menuRowY[screenState][i]+view.imageHeight(9)+10,Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		for (i=0;i<2;i++)
		{
			if (fishAngles[i] >=180 && fishAngles[i]<360)
			{
				paintFish(g,menuSelection[screenState],i);
			}
		}

		if (screenState == 2)		//Music menu
		{
			//Mark the selected sound option
			int textX = view.textWidth(view.texts[menuIcons[screenState][musicOption]],1,0);
			textX = textX>>1;
			// Sound menu row 0 sets musicOption 0 and row 1 sets it to 2, so option 2 is marked on
			// row 1 rather than on row musicOption.
			if (musicOption ==2)
			{
				view.drawImage(g,4,view.centerX + textX+15,menuRowY[screenState][musicOption-1]-3,Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				view.drawImage(g,4,view.centerX + textX-10,menuRowY[screenState][musicOption]-3,Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	final void runOptionsMenu()
	{
		int mode = 1;
		boolean optionMenu = true;
		menuSelection[mode] = 0;		//Reset the selection each time
		screenState = mode;				//Set screen State

		view.clearScreen();
		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[mode],0);
		setMenuX(menuSelection[mode],1);

		while (optionMenu)		//While not Save selected in Options Menu
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			spawnBubble();		//Create a bubble if the time passed
			view.updateSprites();		//Update sprites
			animateSelection(mode,menuSelection[mode]);
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
			//Respond to input
			if (view.keys[Canvas.FIRE]||view.isKeyDown(Canvas.KEY_NUM5))
			{
				playSound();
				view.clearKeys();
				if (menuSelection[mode]== 0)
				{
					runSoundMenu();
					screenState = mode;
					paintGradient();
					view.repaintScreen();
				}
				else if (menuSelection[mode] == 2)
				{
					//Save Changes and exit
					optionMenu = false;
					saveOptions();
				}
			}
			else if (view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM8))
			{
				playSound();
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM8);
				menuSelection[mode] = (menuSelection[mode]+1)%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			else if (view.keys[Canvas.UP]||view.isKeyDown(Canvas.KEY_NUM2))
			{
				playSound();
				view.keys[Canvas.UP] = false;		//key no longer pressed
				view.releaseKey(Canvas.KEY_NUM2);		//2 key no longer pressed
				menuSelection[mode] = (menuSelection[mode]-1+menuSizes[mode])%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			else if (view.keys[Canvas.LEFT]||view.isKeyDown(Canvas.KEY_NUM4))
			{
				view.keys[Canvas.LEFT] = false;		//Press Left
				view.releaseKey(Canvas.KEY_NUM4);
				// The level can change only outside a game, and it stays within 1 to maxLevel.
				if (menuSelection[mode] ==1&& !inGame)
				{
					playSound();
					if (level >1) level--;
					view.levelChanged();
				}
			}
			else if (view.keys[Canvas.RIGHT]||view.isKeyDown(Canvas.KEY_NUM6))
			{
				view.keys[Canvas.RIGHT] = false;			//Press Right
				view.releaseKey(Canvas.KEY_NUM6);
				if (menuSelection[mode] ==1&& !inGame)
				{
					playSound();
					if (level <maxLevel) level++;
					view.levelChanged();
				}
			}
		}
	}

	final void paintNameEntry(Graphics g)
	{
		//Wrap the moving stars around the screen
		if (scrollLeft < -view.imageHeight(4)) scrollLeft = view.screenHeight;
		// The left star moves up and the right star down, each reappearing at the opposite edge.
		// The starting values of -1000 and 1000 make both wrap on the first frame.
		if (scrollRight > view.screenHeight) scrollRight = -view.imageHeight(6);

		scrollLeft = scrollLeft - scrollStep;
		scrollRight = scrollRight + scrollStep;
		titles[0] = view.texts[19]+" "+view.score+"!";		//display the points
		titles[1] = view.texts[20];
		titles[2] = view.playerName;

		int x =0,y =0,j=0,i=0;
		g.setColor(0xffffff);
		for (j=0;j<titleCount;j++)
		{
			x = view.centerX - view.font.stringWidth(titles[j])/2;
			for (i=0;i<titles[j].length();i++)
			{
				if (i>0) x += view.font.stringWidth(titles[j].substring(i-1,i));
				//Compute y from formula
				y = titleY[j] + waveOffsetFor(x);
				g.drawString(titles[j].substring(i,i+1),x,y,Graphics.TOP | Graphics.LEFT);
			}
			//Draw the cursor (name toggle)
			int toggleY;
			// The cursor shows only while the name has room for another letter.
			if (j==2 && view.playerName.length() < nameLength)
			{
				int k = view.playerName.length();
				if (k>0) x += view.font.stringWidth(titles[j].substring(k-1,k));
				toggleY = titleY[j] + waveOffsetFor(x);
				g.drawString("_",x,toggleY,Graphics.TOP | Graphics.LEFT);
			}
		}
		view.drawImage(g,4,4 + waveOffsetFor(scrollLeft),scrollLeft,Graphics.TOP | Graphics.LEFT);
		view.drawImage(g,6,view.screenWidth - 4 + waveOffsetFor(scrollRight),scrollRight,Graphics.TOP | Graphics.RIGHT);
		//Bottom title
		view.drawOutlinedText(g,view.texts[21],1,view.screenHeight-1,Graphics.BOTTOM | Graphics.LEFT,0xffffff,0xceefff);
		view.drawOutlinedText(g,view.texts[22],view.screenWidth-1,view.screenHeight-1,Graphics.BOTTOM | Graphics.RIGHT,0xffffff,0xceefff);
	}

	//Put text on screen
	final void paintText(Graphics g)
	{
		int i =0,j=0,x=0,y=0,letterY=0;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.setColor(0xffffff);

		for (i=scrollOffset;i<textLines.length;i++)
		{
			//Only lines on screen
			y = textY+i*20;
			if (y >= textTop && y < view.screenHeight)
			{
				//Center the paragraph text
				x = view.centerX - view.font.stringWidth(textLines[i])/2;
				//Letter by letter of the paragraph
				for (j=0;j<textLines[i].length();j++)
				{
					if (j>0) x += view.font.stringWidth(textLines[i].substring(j-1,j));
					//Compute y from formula
					letterY = y + waveOffsetFor(x);
					g.drawString(textLines[i].substring(j,j+1),x,letterY,Graphics.TOP | Graphics.LEFT);
				}
			}
			// Scrolling ends once the last line has gone above textTop, and the loop in showText
			// then exits.
			if (i == textLines.length -1 && y < textTop)
			{
				scrolling = false;
			}
		}
		//Draw the scroll arrows
		int above = Math.min(scrollVelocity-scrollBase,0);
		int below = Math.max(scrollVelocity-scrollBase,0);
		view.drawImage(g,4,view.screenWidth-1,view.centerY-2+above,Graphics.RIGHT | Graphics.BOTTOM);
		view.drawImage(g,6,view.screenWidth-1,view.centerY+2+below,Graphics.RIGHT | Graphics.TOP);
	}

	//Paint a fish next to the menu item
	final void paintFish(Graphics g,int index,int fish)
	{
		// Each quarter of the angle picks a frame 0 to 3 from a horizontal strip, and 315 to 44
		// degrees wraps to frame 3.
		if (fishAngles[fish] >= 0 && fishAngles[fish] < 45)
		{
			fishFacing[fish] = 3;
		}
		else if (fishAngles[fish] >= 45 && fishAngles[fish] < 135)
		{
			fishFacing[fish] = 0;
		}
		else if (fishAngles[fish] >= 135 && fishAngles[fish] < 225)
		{
			fishFacing[fish] = 1;
		}
		else if (fishAngles[fish] >= 225 && fishAngles[fish] < 315)
		{
			fishFacing[fish] = 2;
		}
		else if (fishAngles[fish] >= 315 && fishAngles[fish] < 360)
		{
			fishFacing[fish] = 3;
		}

		//The globe has only two frames
		if (fish == 1)
		{
			// The globe image is two frames wide (its frame width is half the image width in
			// loadMenuResources), so frames 2 and 3 fold back onto 0 and 1.
			if (fishFacing[fish] ==2)
			{
				fishFacing[fish] = 0;
			}
			else if (fishFacing[fish] ==3)
			{
				fishFacing[fish] = 1;
			}
		}

		if (!isBeforeArea(index,fish) && !isPastArea(index,fish))		//only if fish is inside its area
		{
			// Clipping to one frame and shifting the strip left by facing frame widths shows just
			// that frame.
			g.setClip(fishX[fish],fishY[fish],fishWidths[fish],fishHeights[fish]);
			view.drawImage(g,fish,fishX[fish]-fishFacing[fish]*fishWidths[fish],fishY[fish],Graphics.TOP | Graphics.LEFT);
			g.setClip(0,0,view.screenWidth,view.screenHeight);
		}
	}

	final void runSoundMenu()
	{
		int mode = 2;
		boolean soundMenu = false;
		menuSelection[mode] = 0;		//Reset the selection each time
		screenState = mode;				//Set screen State
		soundMenu = true;

		view.clearScreen();
		paintGradient();
		view.repaintScreen();
		setMenuX(menuSelection[mode],0);
		setMenuX(menuSelection[mode],1);

		while (soundMenu)		//While not Back selected in Sound Menu
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);

			Thread.yield();
			spawnBubble();		//Create a bubble if the time passed
			view.updateSprites();		//Update sprites
			animateSelection(mode,menuSelection[mode]);
			view.repaintScreen();			//Repaint whole canvas
			view.sleepFrame(100);
			//Respond to input
			if (view.keys[Canvas.FIRE]||view.isKeyDown(Canvas.KEY_NUM5))		//Enter
			{
				playSound();
				view.clearKeys();
				// Row 0 turns sound off and row 1 selects music. Row 2 changes the volume with
				// left and right, and row 3 leaves.
				if (menuSelection[mode]==0) musicOption = 0;
				else if (menuSelection[mode]==1) musicOption = 2;
				else if (menuSelection[mode]==3) soundMenu = false;
				//Stop the music when sound is off
				if (musicOption ==0) view.stopSound(2);
			}
			//Navigate up and down in menu
			else if (view.keys[Canvas.DOWN]||view.isKeyDown(Canvas.KEY_NUM8))
			{
				playSound();
				view.keys[Canvas.DOWN] = false;
				view.releaseKey(Canvas.KEY_NUM8);
				menuSelection[mode] = (menuSelection[mode]+1)%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			else if (view.keys[Canvas.UP]||view.isKeyDown(Canvas.KEY_NUM2))
			{
				playSound();
				view.keys[Canvas.UP] = false;		//key no longer pressed
				view.releaseKey(Canvas.KEY_NUM2);		//2 key no longer pressed
				menuSelection[mode] = (menuSelection[mode]-1+menuSizes[mode])%menuSizes[mode];
				setMenuX(menuSelection[mode],0);
				setMenuX(menuSelection[mode],1);
			}
			//Adjust the volume
			else if (view.keys[Canvas.LEFT]||view.isKeyDown(Canvas.KEY_NUM4))
			{
				view.keys[Canvas.LEFT] = false;		//Press Left
				view.releaseKey(Canvas.KEY_NUM4);
				if (menuSelection[mode] == 2 && musicOption >0)
				{
					playSound();
					// volumeLevel stays within 0 to 10 and maps to view.volume 0 to 100 in steps
					// of 10. It cannot change while sound is off.
					if (volumeLevel > 0) volumeLevel--;
					view.volume = volumeLevel*10;
					view.setVolume(view.volume);
				}
			}
			else if (view.keys[Canvas.RIGHT]||view.isKeyDown(Canvas.KEY_NUM6))
			{
				view.keys[Canvas.RIGHT] = false;			//Press Right
				view.releaseKey(Canvas.KEY_NUM6);
				if (menuSelection[mode] == 2 && musicOption >0)
				{
					playSound();
					if (volumeLevel < 10) volumeLevel++;
					view.volume = volumeLevel*10;
					view.setVolume(view.volume);
				}
			}
		}
		// With sound off, view.volume becomes 0 but volumeLevel is kept.
		if (musicOption >0)
		{
			view.volume = volumeLevel*10;
			view.setVolume(view.volume);
		}
		else
		{
			view.volume = 0;
		}
	}

	//Read the integer from a byte array
	final int readInt(byte [] stringBytes)
	{
		// Rebuilds a little-endian 32-bit value as written by writeInt, starting at readPos and
		// moving it on by 4. Negative bytes get 256 added to undo sign extension. Example: bytes
		// 0x10, 0x27, 0, 0 give 0x2710 = 10000.
		int first,second,third,fourth,unsigned;

		//Bring back to original state after negation
		if (stringBytes[readPos+3]<0) fourth = stringBytes[readPos+3] + 256;
		else fourth = stringBytes[readPos+3];
		unsigned = fourth<<8;

		if (stringBytes[readPos+2]<0) third = stringBytes[readPos+2] + 256;
		else third = stringBytes[readPos+2];
		unsigned = (unsigned+third)<<8;

		if (stringBytes[readPos+1]<0) second = stringBytes[readPos+1] + 256;
		else second = stringBytes[readPos+1];
		unsigned = (unsigned+second)<<8;

		if (stringBytes[readPos]<0) first= stringBytes[readPos] + 256;
		else first = stringBytes[readPos];
		unsigned = unsigned + first;
		readPos+=4;

		return unsigned;
	}

	//Read a string from the bytes
	final String readString(byte [] stringBytes)
	{
		int i =0;
		byte [] chars = new byte[nameLength];
		for (i=0;i< nameLength;i++)
		{
			chars[i] = stringBytes[readPos + i];
		}
		readPos = readPos + nameLength;
		return new String(chars);
	}

	//Compute the vertical displacement
	final int waveOffsetFor(int x)
	{
		int y = 0;
		// x can be negative (the name entry stars start at -1000), and % keeps the sign, so abs
		// keeps the table index in 0 to 359. Example: waveAngle 0 and x -1000 give -280, index
		// 280.
		int curAngle = Math.abs((waveAngle + x)%360);		//Integer degrees
		// The displacement is the table value divided by 64, rounded down, minus 1.
		y = view.sinTable[curAngle]>>6;
		y--;
		return y;
	}

	//Clean local scores
	final void clearScores()
	{
		for (int i = 0;i<scoreCount;i++)
		{
			scoreNames[i] = "";
			for (int j=0;j<nameLength;j++)
			{
				scoreNames[i] = scoreNames[i] + " ";
			}
			scores[i] = 0;
		}
	}

	//Define menu x coordinate for centered fish to the right of menu
	final void setMenuX(int index,int fish)
	{
		int imageX =0;
		if (index ==-1)
		{
			fishX[fish] = 0;
			// Fish 1 starts at x -20, which isBeforeArea treats as outside, so it stays hidden
			// until it reaches x 0.
			if (fish ==1) fishX[fish] -= 20;		//Stop pop-up
			return;
		}
		imageX = view.textWidth(view.texts[menuIcons[screenState][index]],1,0);
		imageX = imageX>>1;
		// Row 3 of the sound menu is measured from x 3 rather than centred. isBeforeArea and
		// isPastArea use the same rule, so all three must change together.
		if (screenState ==2 && index ==3)
		{
			fishX[fish] = 3;
		}
		else
		{
			fishX[fish] = view.centerX -imageX;
		}
		// Fish 1 lags by the same 20 pixels in menus. The area starts at the text's left edge, so
		// the lag hides it until it enters.
		if (fish ==1) fishX[fish] -= 20;
	}

	//Set up lines for all menus
	final void layoutMenus()
	{
		int separation = 0;
		for (int j=0;j<menuCount;j++)
		{
			menuRowY[j] = new int[menuSizes[j]];
			// Rows start at y 40 and share the screen height plus image 9's height, less 80,
			// evenly. Example: height 300 and an image height of 20 give a step of 240/6 = 40 for
			// the main menu, with rows at 40 to 240. Image 9 must be loaded before this runs.
			separation = (view.screenHeight + view.imageHeight(9)-80)/menuSizes[j];
			for (int i=0;i<menuSizes[j];i++)
			{
				menuRowY[j][i] = 40 + i*separation;
			}
		}
		//Calculate title y too
		separation = (view.screenHeight + view.imageHeight(9)-80)/titleCount;
		for (int i=0;i<titleCount;i++)
		{
			titleY[i] = 40 + i*separation;
		}
		// Leaves the main menu as the current screen.
		screenState = 0;
	}

	//Load the images for each part of the game
	final void loadResources(int index)
	{
		if (index ==-1)
		{
			view.loadImage(9,"menucrab");

			view.loadImage(view.itemImageBase,"squalo");
			view.loadImage(view.itemImageBase+1,"palla");
			view.loadImage(view.itemImageBase+2,"rosso");
			view.loadImage(view.itemImageBase+3,"alga");
			view.loadImage(5,"onde");
			return;
		}
		else if (index ==0)
		{
			view.loadImage(view.itemImageBase,"squalo");
			view.loadImage(view.itemImageBase+1,"palla");
			view.loadImage(view.itemImageBase+2,"rosso");
			view.loadImage(view.itemImageBase+3,"alga");

			view.loadImage(41,"preview");
			view.loadImage(42,"preview_ball");
			view.previewBallWidth = view.imageWidth(42)/5;
			view.loadImage(43,"aereo");
			view.bubbleSpacing = view.imageWidth(1)/view.globeFrames;
			view.bubbleOffset = view.bubbleSpacing/2;
		}
		else if (index ==1)
		{
			view.loadImage(5,"onde");
			view.loadImage(7,"horn");
			view.loadImage(8,"granchio");
			view.loadImage(9,"menucrab");
			view.loadImage(10,"stella");
			view.loadImage(11,"morona");
			view.loadImage(12,"motoscafo");
			view.loadImage(13,"dancecrab");
			view.loadImage(14,"canstar");

			view.crabHalfWidth = view.imageWidth(8)/2;
			view.crabHeight = view.imageHeight(8);
		}
		else if (index ==2)
		{
			view.loadImage(15,"submarine");
			view.loadImage(16,"sub");
			view.loadImage(19,"freccia");			//Shared resource
			view.loadImage(46,"rana");

			view.loadImage(view.sceneryImageBase,"spiaggia");
			view.loadImage(view.sceneryImageBase+1,"palazzi");
			view.loadImage(view.sceneryImageBase+2,"rocce");
			view.loadImage(view.sceneryImageBase+3,"isola");

		}
		else if (index ==3)
		{
			view.loadImage(17,"seaframe");
			view.loadImage(18,"palco");
			view.loadImage(view.itemAnimImageBase,"squalo_a");
			view.loadImage(view.itemAnimImageBase+1,"palla_a");
			view.loadImage(view.itemAnimImageBase+2,"rosso_a");
			view.loadImage(view.itemAnimImageBase+3,"alga_a");
			view.loadImage(40,"acquario");
			view.loadImage(44,"bagnante");
			view.loadImage(45,"fantasma");
		}
	}

	//Load the local score records if any
	final void loadScores()
	{
		if (!hasSavedScores())			//We only display local results
		{
			clearScores();
			return;
	 	}
		else readScores();
	}

	//Images of the menu screens
	final void loadMenuResources()
	{
		view.loadImage(9,"font");
		view.loadImage(0,"menufish");
		view.loadImage(1,"menuglobe");
		view.loadImage(2,"menucrab");
		view.loadImage(3,"inactive");
		view.loadImage(4,"menustar");
		view.loadImage(5,"rosso");
		view.loadImage(6,"starmenu");

		fishWidths[0] = view.imageWidth(0)/4;
		fishHeights[0] = view.imageHeight(0);
		fishWidths[1] = view.imageWidth(1)/2;		//Big globe
		fishHeights[1] = view.imageHeight(1);
	}

	//Read Scores and close resorce
	final void readScores()
	{
		RecordStore store = null;
		try
		{
		  store = RecordStore.openRecordStore(storeName,false);
		}
		catch(Exception Error) {}

		byte [] stringBytes = null;
		try
		{
			// The table is read from the most recently added record id, so this store must hold
			// the score record last. The id is kept in recordId so that saveScores overwrites the
			// same record. If any step fails, the entries not yet read keep their old values.
			recordId = store.getNextRecordID()-1;
			stringBytes = store.getRecord(recordId);
			readPos = 0;
			for (int i=0;i<scoreCount;i++)
			{
				//Read the name and the score
				scoreNames[i] = readString(stringBytes);
				scores[i] = readInt(stringBytes);
		    }
		}
		catch(Exception Error) {}

		if (store!=null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception Error) {}
		}
	}

	//Reading a resource into buffer record and return line count
	final int loadTextResource(String address,long offset,long end)
	{
		boolean more = true;
		int i;

		//Fill the buffer with LF characters
		for (i=0;i<bufferCapacity;i++) buffer[i] = 10;

		// The buffer was just filled with LF so that no bytes from an earlier file stay behind the
		// new text. With offset and end both -1 the whole stream is read and this check passes,
		// since end - offset is 0. Example: offset 100 and end 300 read at most 200 bytes.
		if (end - offset > bufferCapacity) return 0;		//Too large

		byte temp;
		int lines = 0,bytes = 0;

		InputStream input = getClass().getResourceAsStream(address);

		try
		{
			// offset -1 means start at the beginning. The byte limit applies only when both offset
			// and end are given.
			if (offset !=-1) input.skip(offset);
			temp = (byte)input.read();
			more = (temp != -1);
			if (offset!=-1 && end!=-1) more = more && (bytes < end - offset);
			while (more)
			{
			     buffer[bytes++] = temp;
			     // Only LF bytes are counted, so a last line without a line break is not included
			     // and readLines never reaches it.
			     if (temp == 10) lines++;
			     temp = (byte)input.read();
			     more = (temp != -1);
			     if (offset!=-1 && end!=-1) more = more && (bytes < (end - offset));
			}
			input.close();
		}
		catch (IOException e) { }
		return lines;
	}

	//Checks whether the fish is before the start of its area
	final boolean isBeforeArea(int index,int fish)
	{
		int imageX;
		if (index ==-1)
		{
			if (fishX[fish] < 0) return true;
			else return false;
		}

		imageX = view.textWidth(view.texts[menuIcons[screenState][index]],1,0);
		imageX = imageX>>1;
		if (screenState ==2 && index ==3)
		{
			if (fishX[fish] < 3) return true;
			else return false;
		}
		// The area starts at the left edge of the centred text. paintFish draws a fish only inside
		// the area.
		if (fishX[fish] < view.centerX -imageX)
		{
			return true;
		}
		return false;
	}

	//Checks whether the fish is past the end of its area
	final boolean isPastArea(int index,int fish)
	{
		int imageX;
		if (index ==-1)
		{
			if (fishX[fish] > view.screenWidth) return true;
			else return false;
		}
		imageX = view.textWidth(view.texts[menuIcons[screenState][index]],1,0);
		imageX = imageX>>1;
		//Special case for music menu sound option
		if (screenState ==2 && index ==3)
		{
			// The area ends one fish width before the end of the text, so a drawn fish is always
			// fully over the text.
			if (fishX[fish] >= 3+2*imageX-fishWidths[fish]) return true;
			else return false;
		}
		if (fishX[fish] >= view.centerX + imageX-fishWidths[fish])
		{
			return true;
		}
		return false;
	}

	//Pause the game (no music)
	protected final void pauseApp()
	{
	  view.pauseSounds();
	  notifyPaused();
	}

	final void updateBubbles()
	{
		if (musicOption!=1) return;
		if (view.players[10]==null) return;
		if (view.players[6]!=null && view.isPlaying(6)) view.stopSound(6);
		if (view.players[7]!=null && view.isPlaying(7)) view.stopSound(7);
		view.playSound(10,1,view.volume,1);
	}

	final void spawnBubble()
	{
		// Bubble sounds play only in sound-effects mode (musicOption 1). In music mode the MIDI
		// loop plays instead.
		if (musicOption!=1) return;
		if (view.players[6]==null) return;

		// Bubble sounds wait while sound 7 or 10 is playing, so they never cut those off.
		if ((view.players[7]!=null && view.isPlaying(7)) || (view.players[10]!=null && view.isPlaying(10))) return;

		// The gap between bubble sounds is bubbleDelay moved by a new random jitter each frame, so
		// they do not come at a fixed rate.
		int jitter = view.random(2*jitterRange)-jitterRange;
		long now;
		if ((now = System.currentTimeMillis())-lastBubbleTime>bubbleDelay+jitter)
		{
			view.playSound(6,1,view.volume,1);
			lastBubbleTime = now;
		}
	}

	//Show highscore on click of menu
	final void showHighScores()
	{
		boolean exit = false;
		paintGradient();
		setMenuX(-1,0);
		setMenuX(-1,1);

		waveOffset = 0;		//Start the waves at the top
		while (!exit)
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);
			Thread.yield();
			//Create a bubble if the time passed
			spawnBubble();
			view.updateSprites();
			waveAngle = (waveAngle + 15)%360;		//Update wave dislacement

			//Wait for a soft key
			if (view.isKeyDown(view.leftSoftKey) || view.isKeyDown(view.rightSoftKey))
			{
				//Clean all pressed buttons and exit
				view.releaseKey(view.confirmKey);
				// Only the soft keys leave this screen; fire does not.
				view.releaseKey(view.leftSoftKey);
				view.releaseKey(view.rightSoftKey);
				playSound();
				exit = true;
			}

			updateWaves();
			view.repaintScreen();
			view.sleepFrame(100);
		}
	}

	//Scene with more bubbles
	final void runBubbleAnimation()
	{
		view.resetScene();

		//Make 4 bubbles rise from the bubble point
		progressValue = 4;
		view.bubbleGroups[0] = new BubbleGroup();
		view.bubbleGroups[0].x[0] = view.centerX + view.bubbleSpacing;
		view.bubbleGroups[0].x[1] = view.centerX;
		view.bubbleGroups[0].x[2] = view.centerX - view.bubbleSpacing;
		view.bubbleGroups[0].x[3] = view.centerX - 2*view.bubbleSpacing;
		for (int i=0;i<4;i++)
		{
			view.bubbleGroups[0].y[i] = view.centerY - view.bubbleOffset;
			view.bubbleGroups[0].state[i] = 2;
		}

		view.introState = 1;
		for (view.introFrame = 0;view.introFrame < view.introFrameCount;view.introFrame++)
		{
			view.fullRepaint = true;
			view.repaintScreen();
			view.sleepFrame(view.introDelays[view.introFrame]);		//Delay of this frame
		}
		view.introFrame = -1;
		view.introState = 0;
	}

	//Enter in the player name
	final void enterName()
	{
		boolean ready = false;
		paintGradient();
		waveAngle = 0;

		view.nameCursor = 0;
		view.playerName = "";
		keyPressCount = 0;
		while (!ready)
		{
			//Music loop
			if (musicOption==2 && !view.isPlaying(2)) view.playSound(2,1,view.volume,-1);
			Thread.yield();
			//Create a bubble if the time passed
			spawnBubble();
			view.updateSprites();
			waveAngle = (waveAngle + 15)%360;		//Update wave dislacement

			view.repaintScreen();
			view.sleepFrame(100);
			int key = view.readKey();
			// -4500 is what readKey gives when no key is waiting.
			if (key!=-4500)
			{
				playSound();
				// After more than nameLength key presses, only the delete, confirm and soft keys
				// are still passed on.
				if (keyPressCount <=nameLength || key == view.deleteKey || key == view.confirmKey || key == view.leftSoftKey || key == view.rightSoftKey)
					ready = view.handleNameKey(key);
			}
		}
		//Insert the new score and save the table
		insertScore(view.scoreRank,view.playerName,view.score);
		saveScores();

		//Show score result
		view.paintMode = view.scoresMode;
		showHighScores();
		view.paintMode = view.nameEntryMode;
	}

	//Bubble pop
	final void playSound()
	{
		if (musicOption!=1) return;
		if (view.players[7]==null) return;
		// Sound 10 is never interrupted, and a pop stops a running bubble sound 6.
		if (view.players[10]!=null && view.isPlaying(10)) return;
		if (view.players[6]!=null && view.isPlaying(6)) view.stopSound(6);

		view.playSound(7,1,view.volume,1);
	}

	public final void run()
	{
		// Sets Full Screen mode
		 view.setFullScreenMode(true);
		  playSequence();
	} // end of run( )

	//Save the score table
	final void saveScores()
	{
		RecordStore store = null;
		byte [] stringBytes = new byte[recordSize];
		try
		{
			store = RecordStore.openRecordStore(storeName,true);
		}
		catch(Exception Error) {}

		//Pack the score into the record store
		int bytePos = 0;
		for (int i=0;i< scoreCount;i++)
		{
			//Write the name
			bytePos = writeName(scoreNames[i],stringBytes,bytePos);
			//Write the score
			bytePos = writeInt(scores[i],stringBytes,bytePos);
		}

		//Add the record the first time, then write over it
		bytePos = 0;
		try
		{
			// An empty store gets its record once. After that, recordId names the record to
			// overwrite; it is set either here or by readScores through loadScores. All recordSize
			// bytes are written, though only the first 100 hold data.
			if (store.getNumRecords()==0) recordId = store.addRecord(stringBytes,0,recordSize);
			store.setRecord(recordId,stringBytes,0,recordSize);
		}
		catch(Exception Error) {}

		//Close record !!
		try
		{
			store.closeRecordStore();
		}
		catch(Exception Error) {}
	}

	//Show the splash screens
	final void showSplash()
	{
		view.loadImage(0,"splash");

		view.loadImage(2,"micrologo");

		view.clearScreen();
		view.fullRepaint = true;
		view.drawImage(view.bufferGraphics,2,view.centerX,view.centerY,Graphics.VCENTER | Graphics.HCENTER);

		view.repaintScreen();
		view.waitMillis(2000);
		view.clearScreen();
		view.bufferGraphics.setColor(0,0xde,0xff);			//Sky color
		view.bufferGraphics.fillRect(0,0,view.screenWidth,view.screenHeight);			//Use whole screen
		view.drawImage(view.bufferGraphics,0,view.centerX,view.centerY,Graphics.VCENTER | Graphics.HCENTER);

		view.repaintScreen();
		view.waitMillis(2000);
		//Release garbage
		view.images[0] = null;
		view.images[2] = null;
		System.gc();
	}

	//Make some initializations
	public final void startApp()
	{
	  try
	  {
		display.setCurrent(view);
	  }
	  catch(Exception error) {}	// catch any exception.

		running = true;
		view.clearKeys();
	} // end of startApp( )

	//Load the game images and play a game
	final void startGame()
	{
		loadResources(0);
		// Each group is loaded before its number is shown, so the display follows the loading.
		showBanner(0);
		loadResources(1);
		showBanner(1);
		loadResources(2);
		showBanner(2);
		loadResources(3);
		showBanner(3);
		view.resetGame(true);
		runBubbleAnimation();
		inGame = true;
		view.playerBaseY = view.screenHeight - 15;
		view.placePlayer(0,view.playerBaseY - view.playerHeight);
		view.paintMode = view.playMode;
		view.setPlaying(true);
		if (musicOption==2)
		{
			view.loadSound(2,"/res/chacha.mid","audio/midi");
			view.playSound(2,1,view.volume,-1);
		}
		view.runGame();
		view.setPlaying(false);
		view.endGame();
		inGame = false;
	}

	//Free the menu images
	final void releaseImages()
	{
		// Slot 1 is kept because loadResources(0) derives bubbleSpacing from its width.
		view.images[9] = null;
		view.images[0] = null;
		view.images[2] = null;
		view.images[3] = null;
		view.images[4] = null;
		view.images[5] = null;
		view.images[6] = null;
		System.gc();
	}

	//Move the waves
	final void updateWaves()
	{
		//Background waves
		waveOffset += waveStep;
		if (waveOffset > view.screenHeight) waveOffset = 0;
		for (int i=0;i<2;i++)
		{
			fishX[i] = fishX[i] + fishSpeeds[i];
			// The angle comes from x, so at speed 4 it moves 40 degrees a frame. Its sine moves
			// the fish up and down by the table value divided by 32.
			fishAngles[i] = Math.abs(fishX[i]*10)%360;
			fishY[i] = waveOffset + (view.sinTable[fishAngles[i]]>>5);
		}
		//Recover the fish on any movement
		if (isPastArea(-1,1))		//If either fish out of screen
		{
			// Fish 1 trails fish 0 by 20 pixels at the same speed, so once it is past the screen
			// both are, and both restart at the left edge.
			setMenuX(-1,0);
			setMenuX(-1,1);
		}
	}

	//Put in a new score and remove last score - insert sorting in the add score
	final void insertScore(int writePos,String name,int score)
	{
		//Move all other items down
		for (int i=scoreCount-2;i>=writePos;i--)
		{
			// Shifting down from the second-to-last entry drops the last score. writePos must be 0
			// to scoreCount-1.
			scoreNames[i+1] = scoreNames[i];
			scores[i+1] = scores[i];
		}
		while (name.length() < nameLength) name = name + " ";				//Fill with spaces
		// Names are padded to nameLength here. Longer names are kept whole and are cut only when
		// saved.
		scoreNames[writePos] = name;
		scores[writePos] = score;
	}

	//Move the fish for the selection - Computing the y of fish
	final void animateSelection(int mode,int selection)
	{
		int i =0,y;
		//Move the fishes offset up and down
		y = menuRowY[mode][selection];
		for (i=0;i<2;i++)
		{
			fishX[i] = fishX[i] + fishSpeeds[i];
			fishAngles[i] = Math.abs(fishX[i]*10)%360;
			fishY[i] = y + (view.sinTable[fishAngles[i]]>>5);
		}
		// Only fish 1 is tested: it trails fish 0 by 20 pixels at the same speed, so when it
		// passes the end of the area both restart together.
		if (isPastArea(selection,1))		//If either fish out of screen
		{
			setMenuX(selection,0);			//Put both fishes back
			setMenuX(selection,1);
		}
	}

	//Wait until the * key is pressed
	final void waitForStarKey()
	{
		view.repaintScreen();
		boolean finished = false;
		while (!finished)
		{
			try{Thread.sleep(100);}
			catch (InterruptedException e) {}
			finished = view.isKeyDown(Canvas.KEY_STAR);
		}
		view.clearKeys();
		view.waitingForKey = false;
		view.repaintScreen();
	}
}
