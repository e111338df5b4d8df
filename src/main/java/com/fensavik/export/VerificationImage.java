/*
 * Generates captcha images with Kaptcha and checks answers against text stored in a per-user
 * cache. A static initializer loads image.properties into one shared Config, and each instance
 * takes its producer from that Config. createImage stores the generated text under the key
 * baseCode-image-clientToken and renders the text as a JPEG. checkImage reads that same key and
 * then removes it.
 */
package com.fensavik.export;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.util.Config;
import com.fensavik.core.ext.UtilTools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;

/**
 * <p>
 * JavaWeb项目通用验证码图片创建类
 * </p>
 */
public class VerificationImage {
	private static final Logger logger = Logger
			.getLogger(VerificationImage.class);
	private static Properties props = null;
	private static Config config = null;
	static {
		// Turns off ImageIO's disk cache so encoding runs fully in memory.
		ImageIO.setUseCache(false);
		InputStream in = null;
		props = new Properties();
		try {
			ClassLoader loader = VerificationImage.class.getClassLoader();
			URL url = loader
					.getResource("com/fensavik/export/image.properties");
			in = url.openStream();
			props.load(in);
			config = new Config(props);
		} catch (Exception e) {
			logger.error("com/fensavik/export/image.properties文件未找到", e);
			// A missing or unreadable properties file makes class loading fail, so no instance can
			// be created.
			throw new ExceptionInInitializerError(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

	}
	private Producer kaptchaProducer = null;
	public String capText = null;

	public VerificationImage() {
		kaptchaProducer = config.getProducerImpl();
	}

	/**
	 * 创建验证码图片
	 * @param clientToken
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream createImage(String clientToken)
			throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// The text and image come from a freshly built instance's producer, while capText is
		// recorded on this object.
		VerificationImage image = new VerificationImage();

		String text = image.kaptchaProducer.createText();
		capText = text;
		// The cache key ties the answer to the client token; checkImage must build the identical
		// key to find it.
		String key = UtilTools.getBaseCode() + "-image-" + clientToken;
		UtilTools.putUserCache(key, text);
		BufferedImage bi = image.kaptchaProducer.createImage(text);
		ImageIO.write(bi, "jpg", bos);
		// Closing this stream does not clear it, so the returned stream still holds the JPEG
		// bytes.
		bos.close();
		return bos;
	}

	/**
	 * 检测图片是否正确
	 * @param clientToken
	 * @param capText
	 * @return
	 * @throws Exception
	 */
	public static boolean checkImage(String clientToken, String capText)
			throws Exception {
		String key = UtilTools.getBaseCode() + "-image-" + clientToken;
		boolean check = false;

		Object obj = UtilTools.getUserCache(key);

		// The entry is removed before comparing, so a wrong answer also uses up the captcha, and a
		// second check with the same token returns false; the comparison ignores case.
		UtilTools.removeUserCache(key);

		// the entered text must match the cached captcha text
		check = obj != null && obj.toString().equalsIgnoreCase(capText);
		return check;
	}
}
