package oceans4;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Draws the game and loading screens over an off-screen buffer, and owns key state, sound players,
 * bubbles and the catching game's rules.
 */
public class OceanCanvas extends Canvas
{
	Oceans4 midlet;

	//Screen
	int screenWidth,screenHeight,centerX,centerY;
	Image buffer;				//Off-screen copy of the screen
	Graphics bufferGraphics;
	boolean fullRepaint = false;	//The buffer must be drawn again in full

	//What paint draws over the buffer
	int paintMode = 0;
	/**
	 * Values for paintMode; paint draws only the buffer for any other value, such as the starting
	 * 0.
	 */
	int loadingMode = 1,menuMode = 2,textMode = 3,scoresMode = 4,nameEntryMode = 5,playMode = 6;

	//Images
	Image [] images = new Image[47];
	int itemImageBase = 20;			//Shark, ball, red fish, seaweed
	int itemAnimImageBase = 24;		//Their second frames
	int sceneryImageBase = 28;		//Beach, buildings, rocks, island
	int globeFrames = 2;
	int previewBallWidth;

	//Text
	String [] texts;
	Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
	int textColour = 0xffffff,shadeColour = 0x062b91;

	//Sine and cosine of each degree, times 128
	int [] sinTable = new int[360];
	int [] cosTable = new int[360];
	Random generator = new Random();
	long frameTime;
	int frameCount;

	//Keys
	boolean [] keys = new boolean[13];		//Held keys, by game action
	/**
	 * Vector methods lock on the Vector itself, so these calls from the key event thread are
	 * atomic with respect to the synchronized block in updateSprites.
	 */
	Vector heldKeys = new Vector();			//Codes of the held keys
	Vector releasedKeys = new Vector();		//Let go once a whole frame saw them
	int pressFrame;							//Frame of the last press
	int leftSoftKey = -6,rightSoftKey = -7,deleteKey = -8,confirmKey = KEY_POUND;
	int lastKey = -4500;					//Next key for readKey

	//Name entry
	String playerName = "";
	int nameCursor;						//Letter that the same key changes again
	int lastNameKey;
	long lastNameTime;
	String [] keyLetters = {"","","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"};

	//Sound
	Player [] players = new Player[11];
	int volume = 50;
	boolean soundPaused = false;	//From pauseApp until the canvas is shown again

	//Bubbles
	BubbleGroup [] bubbleGroups = new BubbleGroup[4];
	int bubbleSpacing,bubbleOffset;
	int introState = 0,introFrame = -1,introFrameCount = 8;
	int [] introDelays = {400,200,200,200,200,200,200,600};

	//The game
	boolean playing = false;
	boolean waitingForKey = false;	//Level complete, waiting for *
	int score,scoreRank,lives,gameLevel,caught;
	int levelCatches = 10;			//Catches that end a level
	int playerX,playerY,playerBaseY,playerHeight,crabHalfWidth,crabHeight;
	int playerStep = 6;
	int seaTop = 60;				//Y of the surface
	int itemCount = 4;
	int [] itemKind = {-1,-1,-1,-1};	//-1 = none, else 0 shark, 1 ball, 2 red fish, 3 seaweed
	int [] itemX = new int[4];
	int [] itemY = new int[4];
	int nextItem;					//Frames until the next item

	public OceanCanvas(Oceans4 midlet)
	{
		this.midlet = midlet;
		for (int i=0;i<360;i++)
		{
			sinTable[i] = (int)(128*Math.sin(Math.toRadians(i)));
			cosTable[i] = (int)(128*Math.cos(Math.toRadians(i)));
		}
	}

	final void setScreenSize(int width,int height)
	{
		screenWidth = width;
		screenHeight = height;
		centerX = width/2;
		centerY = height/2;
	}

	final void initBuffers()
	{
		buffer = Image.createImage(screenWidth,screenHeight);
		bufferGraphics = buffer.getGraphics();
	}

	final void clearScreen()
	{
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0,0,screenWidth,screenHeight);
	}

	final void repaintScreen()
	{
		repaint();
		serviceRepaints();
	}

	//The buffer, then what the mode shows over it
	protected final void paint(Graphics g)
	{
		if (buffer == null) return;		//Splash not started yet
		g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		if (paintMode == loadingMode) paintLoading(g);
		else if (paintMode == menuMode) midlet.paintMenu(g);
		else if (paintMode == textMode) midlet.paintText(g);
		else if (paintMode == scoresMode) midlet.paintScores(g);
		else if (paintMode == nameEntryMode) midlet.paintNameEntry(g);
		else if (paintMode == playMode) paintPlay(g);
	}

	//Loading steps of a game and the intro bubbles
	final void paintLoading(Graphics g)
	{
		// progressValue is capped at 3, so at most four balls show; a negative value draws
		// nothing, not even image 41.
		int step = Math.min(midlet.progressValue,3);
		if (step < 0) return;
		drawImage(g,41,centerX,centerY-10,Graphics.BOTTOM | Graphics.HCENTER);
		for (int i=0;i<=step;i++)
		{
			// Ball i sits at centerX+(i-2)*(width+4), so ball 0 is two ball widths plus 8 pixels
			// left of the centre.
			drawFrame(g,42,i,previewBallWidth,centerX+(i-2)*(previewBallWidth+4),centerY);
		}
		if (introState == 1) paintBubbles(g,introFrame*24);
	}

	final void paintBubbles(Graphics g,int rise)
	{
		for (int i=0;i<bubbleGroups.length;i++)
		{
			BubbleGroup group = bubbleGroups[i];
			for (int j=0;group != null && j<4;j++)
			{
				// State 0 is a burst bubble and is not drawn; a state of n shows frame n-1 of the
				// strip.
				if (group.state[j] > 0) drawFrame(g,1,group.state[j]-1,bubbleSpacing,group.x[j],group.y[j]-rise);
			}
		}
	}

	//Items, crab, bubbles, score, lives and level
	final void paintPlay(Graphics g)
	{
		for (int i=0;i<itemCount;i++)
		{
			if (itemKind[i] >= 0)
			{
				// frameCount&4 changes every 4 frames, so each item swaps between its two images
				// on an 8 frame cycle.
				int slot = itemKind[i] + ((frameCount & 4)==0 ? itemImageBase : itemAnimImageBase);
				// Item frames are drawn as squares, with the image height used as the frame width.
				drawFrame(g,slot,0,imageHeight(slot),itemX[i],itemY[i]);
			}
		}
		drawImage(g,8,playerX,playerY,Graphics.TOP | Graphics.HCENTER);
		paintBubbles(g,0);
		drawOutlinedText(g,texts[26]+" "+score,2,2,Graphics.TOP | Graphics.LEFT,textColour,shadeColour);
		drawOutlinedText(g,texts[9]+" "+gameLevel,centerX,2,Graphics.TOP | Graphics.HCENTER,textColour,shadeColour);
		drawOutlinedText(g,texts[27]+" "+lives,screenWidth-2,2,Graphics.TOP | Graphics.RIGHT,textColour,shadeColour);
		if (waitingForKey)
		{
			drawOutlinedText(g,texts[28],centerX,centerY-20,Graphics.TOP | Graphics.HCENTER,textColour,shadeColour);
			drawOutlinedText(g,texts[29],centerX,centerY,Graphics.TOP | Graphics.HCENTER,textColour,shadeColour);
		}
	}

	//Sky, scenery of the level, waves, sea and sand in the buffer
	final void drawScenery()
	{
		fullRepaint = false;
		midlet.paintGradient();
		bufferGraphics.setColor(0,0xde,0xff);
		bufferGraphics.fillRect(0,0,screenWidth,seaTop);
		// gameLevel starts at 1, so level 1 uses slot 28.
		drawImage(bufferGraphics,sceneryImageBase+gameLevel-1,centerX,seaTop,Graphics.BOTTOM | Graphics.HCENTER);
		// Image 5 is centred vertically on the sea surface.
		drawImage(bufferGraphics,5,0,seaTop-imageHeight(5)/2,Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0xe8,0xd0,0x90);
		bufferGraphics.fillRect(0,playerBaseY,screenWidth,screenHeight-playerBaseY);
	}

	final void loadImage(int slot,String name)
	{
		// Cleared first so that a failed load leaves an empty slot instead of the slot's previous
		// image.
		images[slot] = null;
		try
		{
			images[slot] = Image.createImage("/res/"+name+".png");
		}
		catch (Exception error) {}	// catch any exception.
	}

	//An empty slot draws nothing
	final void drawImage(Graphics g,int slot,int x,int y,int anchor)
	{
		if (images[slot] != null) g.drawImage(images[slot],x,y,anchor);
	}

	//Draw one frame of a strip of frames
	final void drawFrame(Graphics g,int slot,int frame,int frameWidth,int x,int y)
	{
		g.setClip(x,y,frameWidth,imageHeight(slot));
		drawImage(g,slot,x-frame*frameWidth,y,Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the whole screen, not to whatever clip the caller had set.
		g.setClip(0,0,screenWidth,screenHeight);
	}

	final int imageWidth(int slot)
	{
		return images[slot] == null ? 0 : images[slot].getWidth();
	}

	final int imageHeight(int slot)
	{
		return images[slot] == null ? 0 : images[slot].getHeight();
	}

	//Width of a text drawn with an outline and a gap after each letter
	final int textWidth(String text,int outline,int gap)
	{
		// For example, a 30 pixel wide "abc" with outline 1 and gap 2 gives 30+2+6 = 38.
		return font.stringWidth(text) + 2*outline + gap*text.length();
	}

	final void drawOutlinedText(Graphics g,String text,int x,int y,int anchor,int colour,int outlineColour)
	{
		drawOutlined(g,text,x,y,anchor,colour,outlineColour,1);
	}

	//A number of the language wheel, in the buffer
	final void drawNumber(int number,int x,int y,int outline)
	{
		drawOutlined(bufferGraphics,Integer.toString(number),x,y,Graphics.TOP | Graphics.LEFT,textColour,shadeColour,outline);
	}

	final void drawOutlined(Graphics g,String text,int x,int y,int anchor,int colour,int outlineColour,int outline)
	{
		g.setFont(font);
		g.setColor(outlineColour);
		// Draws the text (2*outline+1)^2 times in the outline colour, so 9 draws for outline 1,
		// and then once on top.
		for (int i=-outline;i<=outline;i++)
		{
			for (int j=-outline;j<=outline;j++)
			{
				g.drawString(text,x+i,y+j,anchor);
			}
		}
		g.setColor(colour);
		g.drawString(text,x,y,anchor);
	}

	//The game's keys, on the get ready banner
	final void drawKeyHints()
	{
		for (int i=0;i<3;i++)
		{
			drawOutlinedText(bufferGraphics,texts[30+i],centerX,screenHeight-70+i*20,Graphics.TOP | Graphics.HCENTER,textColour,shadeColour);
		}
	}

	//Small bobbing offset
	final int floatOffset(int scale)
	{
		// The angle steps 20 degrees a frame, repeating every 18 frames; the largest offset is
		// 128*scale>>5, which is 4*scale.
		return (sinTable[(frameCount*20)%360]*scale)>>5;
	}

	//Once a frame: let go released keys, raise the bubbles
	final void updateSprites()
	{
		frameCount++;
		synchronized (releasedKeys)		//keyPressed takes keys back from it
		{
			// A key let go during the frame it was pressed in stays down until the frame after, so
			// a short tap is still seen by the game loop.
			while (frameCount > pressFrame+1 && !releasedKeys.isEmpty())
			{
				releaseKey(((Integer)releasedKeys.firstElement()).intValue());
				releasedKeys.removeElementAt(0);
			}
		}
		for (int i=0;i<bubbleGroups.length;i++)
		{
			BubbleGroup group = bubbleGroups[i];
			for (int j=0;group != null && j<4;j++)
			{
				if (group.state[j] > 0)
				{
					group.y[j] -= 6;
					if (group.y[j] < seaTop)		//Burst at the surface
					{
						group.state[j] = 0;
						midlet.updateBubbles();
					}
				}
			}
		}
	}

	final void resetScene()
	{
		for (int i=0;i<bubbleGroups.length;i++) bubbleGroups[i] = null;
	}

	final int random(int n)
	{
		return generator.nextInt(n);
	}

	//Sleep what is left of a frame
	final void sleepFrame(int millis)
	{
		long wait = frameTime + millis - System.currentTimeMillis();
		if (wait > 0) waitMillis(wait);
		// Timing starts again after the sleep, so a slow frame delays the ones after it and is not
		// made up.
		frameTime = System.currentTimeMillis();
	}

	final void waitMillis(long millis)
	{
		try{Thread.sleep(millis);}
		catch (InterruptedException e) {}
	}

	protected final void keyPressed(int keyCode)
	{
		Integer code = new Integer(keyCode);
		// Pressing a key again cancels a release that is still waiting.
		releasedKeys.removeElement(code);
		if (!heldKeys.contains(code)) heldKeys.addElement(code);
		keys[getGameAction(keyCode)] = true;
		lastKey = keyCode;
		pressFrame = frameCount;
	}

	//A short press still counts in the frame after it
	protected final void keyReleased(int keyCode)
	{
		releasedKeys.addElement(new Integer(keyCode));
	}

	final boolean isKeyDown(int keyCode)
	{
		return heldKeys.contains(new Integer(keyCode));
	}

	final void releaseKey(int keyCode)
	{
		heldKeys.removeElement(new Integer(keyCode));
		keys[getGameAction(keyCode)] = false;
	}

	final void clearKeys()
	{
		for (int i=0;i<keys.length;i++) keys[i] = false;
		heldKeys.removeAllElements();
		lastKey = -4500;
	}

	//The code of the next key pressed, -4500 when none
	final int readKey()
	{
		int key = lastKey;
		lastKey = -4500;
		return key;
	}

	//Multi-tap letters on 2..9, clear or left soft key deletes, # or right soft key confirms
	final boolean handleNameKey(int key)
	{
		// Let go at once so the key does not stay held while the name is entered.
		releaseKey(key);
		if (key == confirmKey || key == rightSoftKey) return true;
		if (key == deleteKey || key == leftSoftKey)
		{
			if (playerName.length() > 0)
			{
				playerName = playerName.substring(0,playerName.length()-1);
				midlet.keyPressCount--;
			}
			// Moving the cursor to the end stops the next press of the same key from cycling a
			// letter that was deleted.
			nameCursor = playerName.length();
		}
		else if (key >= KEY_NUM2 && key <= KEY_NUM9)
		{
			// Key codes are character codes, so KEY_NUM0 maps to index 0; entries 0 and 1 are
			// never reached.
			String letters = keyLetters[key-KEY_NUM0];
			long now = System.currentTimeMillis();
			// The same key within one second cycles the last letter, as in "ABC": A, B, C, A; this
			// works even when the name is full and does not change keyPressCount.
			if (key == lastNameKey && now-lastNameTime < 1000 && nameCursor < playerName.length())
			{
				//The same key again changes the letter
				int next = (letters.indexOf(playerName.charAt(nameCursor))+1)%letters.length();
				playerName = playerName.substring(0,nameCursor) + letters.charAt(next);
			}
			else if (playerName.length() < midlet.nameLength)
			{
				nameCursor = playerName.length();
				playerName = playerName + letters.charAt(0);
				midlet.keyPressCount++;
			}
			lastNameKey = key;
			lastNameTime = now;
		}
		return false;
	}

	//A player that cannot be made stays null
	final void loadSound(int slot,String path,String type)
	{
		// The old player is closed and the slot stays null until a new player is prefetched; a
		// missing resource or failed create leaves it null.
		Player old = players[slot];
		players[slot] = null;
		try
		{
			if (old != null) old.close();
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path),type);
			if (player.getState() == Player.CLOSED) return;		//No sound device
			player.prefetch();
			players[slot] = player;
		}
		catch (Exception error) {}	// catch any exception.
	}

	//Play from the start (1) at a volume, loops -1 = forever
	final void playSound(int slot,int fromStart,int level,int loops)
	{
		Player player = players[slot];
		if (player == null || soundPaused) return;
		try
		{
			// setLoopCount may not be called on a started Player, so it is stopped first.
			player.stop();
			if (fromStart == 1) player.setMediaTime(0);
			player.setLoopCount(loops);
			setLevel(player,level);
			player.start();
		}
		catch (Exception error) {}	// catch any exception.
	}

	final boolean isPlaying(int slot)
	{
		return players[slot] != null && players[slot].getState() == Player.STARTED;
	}

	final void stopSound(int slot)
	{
		try
		{
			if (players[slot] != null) players[slot].stop();
		}
		catch (Exception error) {}	// catch any exception.
	}

	final void pauseSounds()
	{
		soundPaused = true;
		for (int i=0;i<players.length;i++) stopSound(i);
	}

	protected final void showNotify()
	{
		soundPaused = false;
	}

	final void setVolume(int level)
	{
		volume = level;
		for (int i=0;i<players.length;i++) setLevel(players[i],level);
	}

	final void setLevel(Player player,int level)
	{
		try
		{
			((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
		}
		catch (Exception error) {}	// catch any exception.
	}

	//A new game, or the next level
	final void resetGame(boolean newGame)
	{
		if (newGame)
		{
			score = 0;
			lives = 3;
			levelChanged();
		}
		caught = 0;
		for (int i=0;i<itemCount;i++) itemKind[i] = -1;
		resetScene();
		// Both a new game and a new level clear the items and bubbles; only a new game resets
		// score, lives and level.
		playerHeight = crabHeight;
		fullRepaint = true;
	}

	//A game starts at the options' level
	final void levelChanged()
	{
		gameLevel = midlet.level;
	}

	//The crab, kept on the screen
	final void placePlayer(int x,int y)
	{
		// Keeps x within crabHalfWidth of both edges.
		playerX = Math.max(crabHalfWidth,Math.min(screenWidth-crabHalfWidth,x));
		playerY = y;
	}

	final void setPlaying(boolean on)
	{
		playing = on;
	}

	//Play until the game is over or quit
	final void runGame()
	{
		frameTime = System.currentTimeMillis();
		while (playing)
		{
			Thread.yield();
			updateSprites();
			if (fullRepaint) drawScenery();
			if (isKeyDown(leftSoftKey) || isKeyDown(rightSoftKey))
			{
				// Both soft keys are let go so that returning from the pause menu does not open it
				// again.
				releaseKey(leftSoftKey);
				releaseKey(rightSoftKey);
				pauseGame();
			}
			else
			{
				if (keys[LEFT] || isKeyDown(KEY_NUM4)) placePlayer(playerX-playerStep,playerY);
				if (keys[RIGHT] || isKeyDown(KEY_NUM6)) placePlayer(playerX+playerStep,playerY);
				moveItems();
				// Movement happens before the catch check, so the final catch of a level is
				// counted in the same frame.
				if (caught >= levelCatches) nextLevel();
			}
			repaintScreen();
			// At 50 ms a frame the game runs at about 20 frames a second.
			sleepFrame(50);
		}
	}

	//The pause menu, true there ends the game
	final void pauseGame()
	{
		paintMode = menuMode;
		if (midlet.runPauseMenu())
		{
			playing = false;
			return;
		}
		paintMode = playMode;
		fullRepaint = true;
		// Music option 2 restarts slot 2 from the start, looping forever.
		if (midlet.musicOption==2) playSound(2,1,volume,-1);
	}

	//Items appear, sink and are caught or gone
	final void moveItems()
	{
		if (--nextItem <= 0) addItem();
		for (int i=0;i<itemCount;i++)
		{
			if (itemKind[i] >= 0)
			{
				// Items sink gameLevel+1 pixels a frame, so 4 pixels at level 3.
				itemY[i] += gameLevel+1;
				int size = imageHeight(itemImageBase+itemKind[i]);
				// Catching is tested before the bottom, so an item that overlaps the crab is
				// caught even if it has passed playerBaseY.
				if (itemY[i]+size >= playerY && itemY[i] < playerY+crabHeight
						&& itemX[i]+size > playerX-crabHalfWidth && itemX[i] < playerX+crabHalfWidth)
				{
					catchItem(i);
				}
				else if (itemY[i] > playerBaseY) itemKind[i] = -1;		//Reached the bottom
			}
		}
	}

	//An item of a random kind at a random x on the surface
	final void addItem()
	{
		// The next item comes 20 to 39 frames later; when all four slots are taken, no item is
		// added but the timer still restarts.
		nextItem = 20 + random(20);
		for (int i=0;i<itemCount;i++)
		{
			if (itemKind[i] < 0)
			{
				itemKind[i] = random(4);
				itemX[i] = random(screenWidth-imageHeight(itemImageBase+itemKind[i]));
				itemY[i] = seaTop;
				return;
			}
		}
	}

	//A shark costs a life, the others score and make bubbles
	final void catchItem(int i)
	{
		if (itemKind[i] == 0)
		{
			lives--;
			// A shark scores nothing; the loop ends when lives reach 0.
			if (lives <= 0) playing = false;
		}
		else
		{
			// For example, a catch on level 3 scores 30.
			score += 10*gameLevel;
			caught++;
			BubbleGroup group = new BubbleGroup();
			for (int j=0;j<4;j++)
			{
				group.x[j] = playerX + (j-2)*bubbleSpacing;
				group.y[j] = playerY - bubbleSpacing;
				group.state[j] = 1;
			}
			// Slot caught%4 is used, so the fifth catch replaces the group from the first.
			bubbleGroups[caught % bubbleGroups.length] = group;
		}
		itemKind[i] = -1;
	}

	//Wait for * then go on at the next scenery
	final void nextLevel()
	{
		waitingForKey = true;
		midlet.waitForStarKey();
		// The level stops rising at maxLevel; resetGame(false) keeps the score and lives.
		if (gameLevel < midlet.maxLevel) gameLevel++;
		resetGame(false);
	}

	//Name entry for a score in the table, else game over
	final void endGame()
	{
		loadSound(2,"/res/waltz.mid","audio/midi");
		resetScene();
		clearKeys();
		scoreRank = 0;
		while (scoreRank < midlet.scoreCount && score <= midlet.scores[scoreRank]) scoreRank++;
		if (scoreRank < midlet.scoreCount)
		{
			paintMode = nameEntryMode;
			midlet.enterName();
		}
		else
		{
			paintMode = menuMode;
			midlet.waitForFire();
		}
	}
}
