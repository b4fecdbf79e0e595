import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;
import java.util.Vector;

public final class RandomText2ech extends java.applet.Applet implements Runnable {
	AppletUtil3 appletUtil;
	java.applet.AudioClip sound;
	
	boolean scramble_space=true; //whether spaces in the string are scrambled and revealed
	
	char randomChars[]; //characters to use randomly in scrambling
	FontMetrics fm;
	Graphics bufferG;
	Image bufferI;
	Image background;
	int width;
	int height;
	int index;
	int solve_rate=3; //number of times to scramble for each revealed letter
	int solve_count=1; //number of letters to reveal at once
	int solve_order=0; //order of letter revealing (0 random, <0 last to first, >0 1st to last
	int solve_speed=50; //pause between screens in scrambling
	int pause=2000; //pause at end
	String align="center"; //alignment
	String valign="center"; //vertical alignment
	String linebreak="\\";
	String messages[]; //the messages to display, pulled from parameters
	Thread woohoo; //thread to make things go, go, go!
	
	public void init() {
		appletUtil=new AppletUtil3(this);
		width=size().width;
		height=size().height;
		setBackground(appletUtil.makeColor(getParameter("BGCOLOR"),Color.lightGray));
		setForeground(appletUtil.makeColor(getParameter("FGCOLOR"),Color.black));
		setFont(appletUtil.getFont());
		background=appletUtil.getImage(getParameter("BACKGROUND"));
		// The off-screen buffer is created once, sized to the applet at init.
		if (bufferG==null) {
			bufferI=createImage(width, height);
			bufferG=bufferI.getGraphics();
			bufferG.setFont(getFont());
			fm=bufferG.getFontMetrics();
		}
		
		if (getParameter("LINEBREAK")!=null) linebreak=getParameter("LINEBREAK");
		if (getParameter("ALIGN")!=null) align=getParameter("ALIGN").toLowerCase();
		if (getParameter("VALIGN")!=null) valign=getParameter("VALIGN").toLowerCase();
		if (getParameter("SCRAMBLE.SPACE")!=null) scramble_space=new Boolean(getParameter("SCRAMBLE.SPACE")).booleanValue();
		if (getParameter("SOLVE.RATE")!=null) solve_rate=Integer.parseInt(getParameter("SOLVE.RATE"));
		if (getParameter("SOLVE.COUNT")!=null) solve_count=Integer.parseInt(getParameter("SOLVE.COUNT"));
		if (getParameter("SOLVE.ORDER")!=null) solve_order=Integer.parseInt(getParameter("SOLVE.ORDER"));
		if (getParameter("SOLVE.SPEED")!=null) solve_speed=Integer.parseInt(getParameter("SOLVE.SPEED"));
		if (getParameter("PAUSE")!=null) pause=Integer.parseInt(getParameter("PAUSE"));
		
		String temp=(getParameter("RANDOM.CHARACTERS")!=null) ? getParameter("RANDOM.CHARACTERS"): "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Line break characters are removed from the random pool so scrambling never inserts a
		// false line break.
		temp=appletUtil.replaceAll(temp, linebreak, "");
		randomChars=new char[temp.length()];
		for (int i=0;i<randomChars.length;i++) randomChars[i]=temp.charAt(i);	
		
		if (getParameter("SOUND")!=null) {
			try { sound=getAudioClip(getDocumentBase(), getParameter("SOUND"));
			} catch (Exception e) {} //ignore invalid audioclips
		}
		
		//get the messages from the parameters, then store them in a String array for easier manipulation
		Vector vector=new Vector();
		// Messages are read from MESSAGE.0 upward and stop at the first missing number.
		for (int i=0; getParameter("MESSAGE."+i)!=null; i++) {
			vector.addElement(getParameter("MESSAGE."+i));
		}
		messages=new String[vector.size()];
		vector.copyInto(messages);
	}
	
	/**cycles through the messages, scrambling each one and revealing it letter by letter*/
	public void run() {
		index=0;
		while (true) { //runs forever until the thread is stopped
			
			String message=messages[index];
			
			//create and populate two arrays:
			int guessOrder[]=new int[message.length()]; //the order in which remaining letters get solved
			boolean guessed[]=new boolean[message.length()]; //whether a particular location is fixed and readable
			// Line break characters start revealed so the tokenizer in paintMessage still splits
			// lines during scrambling. Only single-character breaks match here.
			for(int i=0; i<guessed.length; i++) if (linebreak.equals(message.substring(i, i+1))) guessed[i]=true;
			                              else if (message.substring(i, i+1).trim().equals("") && !scramble_space) guessed[i]=true;
			                              else guessed[i]=false;
			
			if (solve_order>0) for (int i=0; i<guessOrder.length; i++) guessOrder[i]=i;
			else if (solve_order<0) for (int i=0; i<guessOrder.length; i++) guessOrder[i]=guessOrder.length-i-1;
			else {
				//populate an array randomly from 0 to message.length, this will become guessOrder
				int temp_index[]= new int[message.length()]; //temporary index; ensures no duplicates
				for (int i=0; i<temp_index.length; i++) temp_index[i]=i;
				// Partial Fisher-Yates shuffle: pick one of the i unplaced indexes, then fill its
				// slot with the last unplaced one. For length 3 with k=1 first: guessOrder[0]=1,
				// temp_index becomes {0,2}.
				for (int i=guessOrder.length; i>0; i--) { //i=number of indexes remaining to be placed in guessOrder
					int k=(int)(Math.random()*i);
					guessOrder[guessOrder.length-i]=temp_index[k]; //the guessOrder
					temp_index[k]=temp_index[i-1]; //just move the last one forward; we don't care about order from here on increasing
				}
			}
			
			//scramble until all letters are solved
			for (int i=0; i<(guessOrder.length+solve_count-1)/solve_count+1; i++) { //one more to paint the solved message
				for (int j=0; j<solve_rate; j++) { //repeat this scrambling step
					if (sound!=null) sound.play();
					
					StringBuffer sb=new StringBuffer(message.length());
					// The capacity was set to message.length(), so this loop covers exactly one
					// character per position.
					for (int k=0; k<sb.capacity(); k++) {
						if (guessed[k]) sb.append(message.charAt(k));
						            else sb.append(randomChars[(int)(Math.random()*randomChars.length)]);
					}
					paintMessage(sb.toString());
					
					try { Thread.sleep(solve_speed);
					} catch (Exception e) {}
				}
				
				for (int k=0; k<solve_count; k++) {
					int guess=solve_count*i+k;
					if (guess<guessOrder.length) guessed[guessOrder[guess]]=true;
				}
			}
			
			try { Thread.sleep(pause);
			} catch (Exception e) {} 
			index=(index+1)%messages.length;
		}			
	}
	
	private void paintMessage(String message) {
		//draw the message to the buffer, one line at a time
		bufferG.setColor(getBackground());
		bufferG.fillRect(0,0,width,height);
		if (background!=null) bufferG.drawImage(background, 0, 0, this);
		bufferG.setColor(getForeground());
		
		// Every character of linebreak acts as a delimiter, and empty lines between breaks are
		// dropped.
		StringTokenizer tokenizer=new StringTokenizer(message, linebreak);
		int lines=tokenizer.countTokens();
		for (int j=0; j<lines; j++) {
			String currentMessage=tokenizer.nextToken();
			int yPosition;
			if (valign.startsWith("t")) yPosition=fm.getHeight()-fm.getMaxDescent()+j*fm.getHeight();
			else if (valign.startsWith("b")) yPosition=height-fm.getMaxDescent()-(lines-j-1)*fm.getHeight();
			else yPosition=(height-lines*fm.getHeight())/2+fm.getHeight()*(j+1)-fm.getMaxDescent();
			int xPosition;
			if (align.startsWith("l")) xPosition=0;
			else if (align.startsWith("r")) xPosition=width-fm.stringWidth(currentMessage);
			else xPosition=(width-fm.stringWidth(currentMessage))/2;
			
			bufferG.drawString(currentMessage, xPosition, yPosition);
			repaint();
		}
	}
	
	public void paint(Graphics g) {
		g.drawImage(bufferI,0,0,this);
	}
	
	/**
	 * Drawing the buffer directly skips the background clear, which avoids flicker.
	 */
	public void update(Graphics g) { //override so we don't clear the screen
		g.drawImage(bufferI, 0, 0, this);
	}
	
	public void start() {
		if (woohoo==null) woohoo = new Thread(this);
		// The animation thread starts only when both parameters match these exact strings;
		// otherwise only the message is printed.
		if (!"Jane Doe, http://www.author.example".equals(getParameter("AUTHOR"))
		 || !"RandomText applet, Copyright 1998, Jane Doe".equals(getParameter("COPYRIGHT"))) {
			System.out.println("AUTHOR & COPYRIGHT parameters are incorrect.");
		} else woohoo.start();
	}
	
	public void stop() {
		if (woohoo!=null) {
			woohoo.stop();
			woohoo=null;
		}
	}
	
	public void destroy() {
		if (bufferG!=null) bufferG.dispose();
	}
}
