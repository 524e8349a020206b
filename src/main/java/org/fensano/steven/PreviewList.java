package org.fensano.steven;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The guide of each channel. load runs off the main thread; getResult only reads what was loaded.
 */
public class PreviewList {
	private Map<Integer, List<PreviewInfo>> guides =
			Collections.synchronizedMap(new HashMap<Integer, List<PreviewInfo>>());

	// The entries of that channel in the order of its guide, or null when it has none.
	public List<PreviewInfo> getResult(int channelId) {
		return guides.get(channelId);
	}

	// Reads <guide><item time="06:00" name="..."/>...</guide>; on failure the channel has no entry.
	public void load(int channelId, String guideUrl) {
		InputStream in = null;
		try {
			in = new URL(guideUrl).openStream();
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			final List<PreviewInfo> list = new ArrayList<PreviewInfo>();
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			saxParser.parse(is, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes attributes) {
					if (qName.equals("item"))
						list.add(new PreviewInfo(attributes.getValue("time"), attributes.getValue("name")));
				}
			});
			guides.put(channelId, list);
		} catch (Exception e) {
			e.printStackTrace();
			guides.remove(channelId);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
