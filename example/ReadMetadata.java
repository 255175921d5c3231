import com.evmefen.image.ImageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Prints the metadata of each image given. With "--xmp packet.xml --out copy.jpg" before one
 * path, writes that XMP into a copy of the image and prints the metadata of the copy.
 */
public class ReadMetadata {
	public static void main(String[] args) throws Exception {
		String xmp = null, out = null;
		for (int j = 0; j < args.length; j++) {
			if (args[j].equals("--xmp"))
				xmp = args[++j];
			else if (args[j].equals("--out"))
				out = args[++j];
			else if (xmp != null && out != null) {
				if (!ImageUtil.updateIptcXmp(new File(args[j]), Files.readAllBytes(Paths.get(xmp)), false, false, new File(out)))
					System.err.println("cannot update " + args[j]);
				else
					System.out.print(new String(ImageUtil.getMetadata(out), "UTF-8"));
				xmp = out = null;
			}
			else
				System.out.print(new String(ImageUtil.getMetadata(args[j]), "UTF-8"));
		}
	}
}
