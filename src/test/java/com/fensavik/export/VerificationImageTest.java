/*
 * Checks that createImage produces a 120-pixel-wide JPEG for key "t1" and stores its text in
 * capText. checkImage rejects a wrong guess, accepts the text in lower case, and then refuses the
 * same text a second time.
 */
package com.fensavik.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensavik.core.ext.UtilTools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class VerificationImageTest {

	@Test
	public void imageTextChecksOnceIgnoringCase() throws Exception {
		// Loads the Spring context, including the cache manager, before any image is created.
		UtilTools.getBean("cacheManager");
		VerificationImage image = new VerificationImage();
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(image.createImage("t1").toByteArray()));
		assertEquals(120, jpeg.getWidth());
		assertFalse(VerificationImage.checkImage("t1", "wrong"));
		// Creating the image again puts a fresh text for "t1" into capText before the real check.
		image.createImage("t1");
		assertTrue(VerificationImage.checkImage("t1", image.capText.toLowerCase()));
		// The original-case text now fails because the successful check above already used it up.
		assertFalse(VerificationImage.checkImage("t1", image.capText));
	}
}
