/*
 * Loads numbered PNG images into one shared static array, reads a '#'-delimited string table from
 * a resource, and reads a raw pixel dump whose values are only printed.
 */
package game.engine.resources;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * manages all access to large arrays of images or level data
 * 
 */
public class Resources {
	public static Image[] images=null;
	private static final int BUFFER_SIZE=1<<10;
	
	private Resources() {}
	public static Image getImage(int index) {
		return images[index];
	}
	public static void loadImages(int amount) throws Exception {
		int i;
		images=new Image[amount];

		// Loads from the highest index down, calling the garbage collector before each; a failed
		// load is logged and leaves its slot null. Index 7 becomes "/07.png", 42 becomes
		// "/42.png".
		for(i=amount-1;i>-1;--i) {try {
			System.gc();
			if(i<10)images[i]=Image.createImage("/0"+i+".png");
			else images[i]=Image.createImage("/"+i+".png");
		}catch(Exception ex) {
			System.err.println("Failed to load Image "+i);
		}}
	}

	public static void loadImageData(String filename) throws Exception {
		DataInputStream stream=new DataInputStream(filename.getClass().getResourceAsStream(filename));
		int i=0,max=1;
		while(i<max) {
			System.err.println("Starting Image: "+i);
			readPixels(stream);
			i++;
		}
		stream.close();
	}
	private static void readPixels(DataInputStream stream) throws Exception {
		int width=stream.readUnsignedByte();
		int height=stream.readUnsignedByte();
		System.out.println("width=="+width
				+",height=="+height);
		short[] buffer=new short[width*height];
		for(int i=0;i<buffer.length;i++)
		{
			buffer[i]=stream.readShort();
			System.out.println("short "+buffer[i]);
		}
	}
	public static String[] readStringTable(String filename) throws Exception {
		String[] result=null;
		System.gc();
		InputStream stream=filename.getClass().getResourceAsStream(filename);
		char[] buffer=new char[BUFFER_SIZE];
		// pos -1 marks the leading entry count line
		int pos=-1,c,len=0,lastC=0;
		// An entry ends at "#\n" and len-1 cuts the '#'; "##" keeps one '#', because the second
		// resets lastC. The first entry sizes the array, so "2#\nab#\ncd#\n" yields {"ab","cd"}.
		// Each entry fits in 1024 characters.
		while((c=stream.read())!=-1) {
			if(lastC=='#') {
				if(c=='\n') {
					System.gc();
					if(pos==-1) result=new String[Integer.parseInt(new String(buffer, 0, len-1))];
					else result[pos]=new String(buffer, 0, len-1);
					len=0;
					pos++;
				} else if(c=='#') c=0;
			} else {
				buffer[len]=(char)c;
				len++;
			}
			lastC=c;
		}
		stream.close();
		return result;
	}
}
