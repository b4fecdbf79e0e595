import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;

/**reads colours, the font and images from an applet's parameters*/
public final class AppletUtil3 {
	Applet applet; //the applet whose parameters and document base are read
	
	public AppletUtil3(Applet applet) {
		this.applet=applet;
	}
	
	/**the colour written as hex RRGGBB, with or without a leading #; def if null or unreadable*/
	public Color makeColor(String value, Color def) {
		if (value==null) return def;
		if (value.startsWith("#")) value=value.substring(1);
		if (value.length()!=6) return def;
		try { return new Color(Integer.parseInt(value, 16));
		} catch (NumberFormatException e) { return def; }
	}
	
	/**the font from FONT.NAME, FONT.SIZE and FONT.STYLE; a missing one keeps Dialog, 12, plain*/
	public Font getFont() {
		String name=applet.getParameter("FONT.NAME");
		String size=applet.getParameter("FONT.SIZE");
		String style=(applet.getParameter("FONT.STYLE")!=null) ? applet.getParameter("FONT.STYLE").toLowerCase() : "plain";
		int s=Font.PLAIN;
		if (style.equals("bold")) s=Font.BOLD;
		else if (style.equals("italic")) s=Font.ITALIC;
		else if (style.equals("bolditalic")) s=Font.BOLD|Font.ITALIC;
		return new Font((name!=null) ? name : "Dialog", s, (size!=null) ? Integer.parseInt(size) : 12);
	}
	
	/**the image of that name relative to the document base, fully loaded; null for a null name*/
	public Image getImage(String name) {
		if (name==null) return null;
		Image image=applet.getImage(applet.getDocumentBase(), name);
		MediaTracker tracker=new MediaTracker(applet);
		tracker.addImage(image, 0);
		try { tracker.waitForID(0);
		} catch (InterruptedException e) {}
		return image;
	}
	
	/**s with every occurrence of find replaced*/
	public String replaceAll(String s, String find, String replacement) {
		return s.replace(find, replacement);
	}
}
