/*
 * Tests an applet by hosting it the way a browser would. applet() merges fixed credits and
 * defaults with the test's own pairs, answers every stub and context call through one proxy,
 * counts plays of a single clip, and places the applet in an undisplayed Frame before init().
 * shows() draws each expected text with the applet's private paintMessage to capture its pixels,
 * clears the buffer and starts the applet. It then polls the back buffer until each capture
 * appears in turn, allowing 15 seconds per text. close() stops and disposes every Frame that
 * applet() made.
 */
import static org.junit.Assert.*;

import java.applet.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**runs the applet as the host does: in a Frame, with a stub for its parameters, document base and clips*/
public class RandomText2echTest {
	@Rule public TemporaryFolder dir=new TemporaryFolder(); //the document base
	Vector<Frame> frames=new Vector<>();
	volatile int plays; //plays of the clip named ok.au
	
	/**the applet after init(), with the credits, '#' to scramble with, 150 ms frames and these parameters*/
	RandomText2ech applet(String... params) throws Exception {
		Hashtable<String,String> p=new Hashtable<>();
		// a test's own pairs are put after these, so one with the same name replaces the default,
		// as wrongCreditsMoveNothing does for AUTHOR
		String[] all={"AUTHOR", "Jane Doe, http://www.author.example", "COPYRIGHT", "RandomText applet, Copyright 1998, Jane Doe",
			"RANDOM.CHARACTERS", "#", "SOLVE.SPEED", "150"};
		for (int i=0; i<all.length; i+=2) p.put(all[i], all[i+1]);
		for (int i=0; i<params.length; i+=2) p.put(params[i], params[i+1]);
		URL base=dir.getRoot().toURI().toURL();
		// only play is counted; loop and stop fall through to null, which suits their void return
		AudioClip clip=(AudioClip)Proxy.newProxyInstance(null, new Class[]{AudioClip.class}, (o, m, args) -> {
			if (m.getName().equals("play")) plays++;
			return null;
		});
		// one proxy serves as both stub and context, so getAppletContext hands back the proxy
		// itself
		Object host=Proxy.newProxyInstance(null, new Class[]{AppletStub.class, AppletContext.class}, (o, m, args) -> {
			switch (m.getName()) {
				case "isActive": return true;
				case "getParameter": return p.get(args[0]);
				case "getDocumentBase": return base;
				case "getAppletContext": return o;
				case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
				// only a URL ending in /ok.au yields the counting clip; any other sound, such as
				// missing.au, gets null
				case "getAudioClip": return args[0].toString().endsWith("/ok.au") ? clip : null;
				default: return null;
			}
		});
		RandomText2ech a=new RandomText2ech();
		a.setStub((AppletStub)host);
		// the size is set before the peer exists; the fill in the last test covers exactly this
		// 160 by 80 area
		a.setSize(160, 80);
		Frame f=new Frame();
		f.add(a);
		// makes the Frame displayable without showing it, so images the applet creates in init()
		// are not null
		f.addNotify();
		frames.add(f);
		a.init();
		return a;
	}
	
	/**
	 * stopping first lets each applet end its thread before its Frame is disposed
	 */
	@After public void close() {
		for (Frame f : frames) {
			((Applet)f.getComponent(0)).stop();
			f.dispose();
		}
	}
	
	static int[] pixels(RandomText2ech a) {
		// rows are read with the width as scan size, so two arrays are equal only when every pixel
		// matches
		BufferedImage b=(BufferedImage)a.bufferI;
		return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
	}
	
	/**starts the applet and waits until it has drawn each text in turn, as its own paintMessage draws it*/
	static void shows(RandomText2ech a, String... texts) throws Exception {
		// the expected frames come from the applet's own drawing, so the font, colours and
		// placement match exactly
		Method paint=RandomText2ech.class.getDeclaredMethod("paintMessage", String.class);
		paint.setAccessible(true);
		int[][] want=new int[texts.length][];
		for (int i=0; i<texts.length; i++) {
			paint.invoke(a, texts[i]);
			want[i]=pixels(a);
		}
		// without clearing, the last capture would already be on screen before start()
		paint.invoke(a, ""); //clear
		a.start();
		for (int i=0; i<texts.length; i++) {
			long end=System.currentTimeMillis()+15000;
			// frames drawn between the wanted ones are skipped, so only the order of the listed
			// texts is checked
			while (!Arrays.equals(want[i], pixels(a))) {
				assertTrue("never drew "+texts[i], System.currentTimeMillis()<end);
				Thread.sleep(5);
			}
		}
	}
	
	@Test public void scramblesThenRevealsEachMessageInTurnForever() throws Exception {
		// MESSAGE.2 is missing, so MESSAGE.3 is never read and two messages remain
		RandomText2ech a=applet("MESSAGE.0", "AB", "MESSAGE.1", "C", "MESSAGE.3", "D", "PAUSE", "300");
		assertEquals(2, a.messages.length);
		// AB appearing again after C shows the messages repeat
		shows(a, "##", "AB", "#", "C", "##", "AB");
	}
	
	@Test public void revealRules() throws Exception {
		shows(applet("MESSAGE.0", "AB", "SOLVE.ORDER", "1"), "A#");
		// 1 reveals from the left, -1 from the right
		shows(applet("MESSAGE.0", "AB", "SOLVE.ORDER", "-1"), "#B");
		shows(applet("MESSAGE.0", "ABC", "RANDOM.CHARACTERS", "\\\\#\\\\"), "###"); //LINEBREAK \ is taken from the pool
		// with SCRAMBLE.SPACE false the space stays a space while its neighbours are scrambled
		shows(applet("MESSAGE.0", "A B", "SCRAMBLE.SPACE", "false", "SOLVE.ORDER", "1"), "# #");
		// a length that isn't a multiple of SOLVE.COUNT still ends drawn solved
		shows(applet("MESSAGE.0", "HELLO", "SOLVE.COUNT", "2", "SOLVE.ORDER", "1"), "HE###", "HELL#", "HELLO");
	}
	
	@Test public void linesAreSplitAndPlaced() throws Exception {
		for (String[] c : new String[][]{{"left", "top"}, {"center", "center"}, {"right", "bottom"}}) {
			// the Java literal "\\" is a single backslash, which splits the message into AB and CD
			RandomText2ech a=applet("MESSAGE.0", "AB\\CD", "ALIGN", c[0], "VALIGN", c[1], "SOLVE.RATE", "1");
			shows(a, "AB\\CD");
			BufferedImage b=(BufferedImage)a.bufferI;
			Rectangle ink=null; //the bounds of what differs from the background
			// the top-left pixel is taken as the background colour
			for (int x=0; x<b.getWidth(); x++) for (int y=0; y<b.getHeight(); y++)
				if (b.getRGB(x, y)!=b.getRGB(0, 0)) if (ink==null) ink=new Rectangle(x, y, 1, 1); else ink.add(x, y);
			int h=a.fm.getHeight();
			// ink taller than one line's height means both lines were drawn
			assertTrue("two lines", ink.height>h);
			placed(c[0], ink.x, b.getWidth()-ink.x-ink.width, h);
			placed(c[1], ink.y, b.getHeight()-ink.y-ink.height, h);
		}
	}
	
	/**asserts the gaps before and after the ink fit where it was placed*/
	static void placed(String where, int before, int after, int h) {
		int d=before-after;
		// for example, left with before 5, after 120 and h 15 gives d = -115, below -15, so it
		// passes; center needs the two gaps to be within one line height of each other
		assertTrue(where+" "+before+" "+after, where.equals("left")||where.equals("top") ? d<-h : where.equals("center") ? Math.abs(d)<h : d>h);
	}
	
	@Test public void colorsFontAndBackgroundImage() throws Exception {
		BufferedImage red=new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<10; x++) for (int y=0; y<10; y++) red.setRGB(x, y, 0xff0000);
		ImageIO.write(red, "png", dir.newFile("bg.png"));
		RandomText2ech a=applet("MESSAGE.0", "W", "BGCOLOR", "#00ff00", "FGCOLOR", "0000FF", "BACKGROUND", "bg.png",
			"FONT.NAME", "Serif", "FONT.SIZE", "30", "FONT.STYLE", "BoldItalic");
		shows(a, "W");
		assertEquals(new Font("Serif", Font.BOLD|Font.ITALIC, 30), a.getFont());
		int[] p=pixels(a);
		// the red image covers the top-left corner, while the bottom-right corner, outside its 10
		// by 10 pixels, shows the green BGCOLOR
		assertEquals(0xffff0000, p[0]);
		assertEquals(0xff00ff00, p[p.length-1]);
		// FGCOLOR written without # is still read as blue
		assertTrue(Arrays.stream(p).anyMatch(c -> c==0xff0000ff));
		// unreadable or missing: light grey, black, Dialog 12 plain
		a=applet("MESSAGE.0", "W", "BGCOLOR", "nonsense");
		shows(a, "W");
		assertEquals(new Font("Dialog", Font.PLAIN, 12), a.getFont());
		p=pixels(a);
		assertEquals(Color.lightGray.getRGB(), p[0]);
		assertTrue(Arrays.stream(p).anyMatch(c -> c==Color.black.getRGB()));
	}
	
	@Test public void soundPlaysAtEveryScrambledFrame() throws Exception {
		shows(applet("MESSAGE.0", "AB", "SOLVE.ORDER", "1", "SOLVE.RATE", "2", "SOUND", "ok.au"), "AB");
		assertTrue(plays>=5);
		// an unknown clip must not stop the message from being solved
		shows(applet("MESSAGE.0", "AB", "SOUND", "missing.au"), "AB");
	}
	
	@Test public void wrongCreditsMoveNothing() throws Exception {
		RandomText2ech a=applet("MESSAGE.0", "AB", "AUTHOR", "Jane Doe");
		// output is captured to read the credit warning and restored in finally, even if start()
		// throws
		PrintStream out=System.out;
		ByteArrayOutputStream said=new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		try { a.start();
		} finally { System.setOut(out); }
		// the thread exists but is never started
		assertEquals(Thread.State.NEW, a.woohoo.getState());
		assertTrue(said.toString().contains("AUTHOR & COPYRIGHT parameters are incorrect."));
	}
	
	@Test public void stopEndsTheThreadAndStartBeginsAgainAtTheFirstMessage() throws Exception {
		RandomText2ech a=applet("MESSAGE.0", "A", "MESSAGE.1", "BB", "PAUSE", "1000", "SOUND", "ok.au");
		shows(a, "BB");
		Thread t=a.woohoo;
		a.stop();
		// the bounded join turns a thread that never ends into a failed assert instead of a hang
		t.join(15000);
		assertFalse(t.isAlive());
		plays=0;
		shows(a, "A");
		assertEquals(4, plays); //three frames of "#", then "A": none of "BB" came first
		a.stop();
		a.destroy();
		int[] p=pixels(a);
		// the pixels must stay unchanged after destroy()
		a.bufferG.fillRect(0, 0, 160, 80); //a disposed graphics draws nothing
		assertArrayEquals(p, pixels(a));
	}
}
