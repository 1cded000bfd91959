/*
 * Keeps two lists, popups and feeds. Each parse builds them as whole new lists and swaps them in
 * through volatile fields, so readers on other threads see either the old lists or the new ones.
 * init must run first: it sets the folder that every path uses and loads the saved config.
 * doGetNewsConfig later replaces the lists and downloads their images. The getNext methods rotate
 * through entries whose image is on disk, storing the next index in PrefSave.
 */
package com.prinotra.android.YouFace.libapi;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// promo popups and feed entries from the server's news config (protocol in LibNet);
// the last config is kept as news.txt, with its images, in the folder given to init
public class NewsMgr {
	private static NewsMgr instance = null;
	private static String folder;
	private static volatile List<NewsItem> popups = new ArrayList<NewsItem>();
	private static volatile List<FeedItem> feeds = new ArrayList<FeedItem>();

	public static NewsMgr getInstance() {
		if (instance == null)
			instance = new NewsMgr();
		return instance;
	}

	public static void init(String newsFolder) {
		folder = newsFolder;
		new File(folder).mkdirs();
		File saved = new File(folder, "news.txt");
		try {
			// the folder's saved config, or none: nothing is kept from another folder
			byte[] data = new byte[(int) saved.length()];
			if (saved.exists()) {
				DataInputStream in = new DataInputStream(new FileInputStream(saved));
				in.readFully(data);
				in.close();
			}
			parse(new String(data, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// keeps the config's popups and feeds; returns its red sign, or "" when it has none
	private static String parse(String text) {
		List<NewsItem> newPopups = new ArrayList<NewsItem>();
		List<FeedItem> newFeeds = new ArrayList<FeedItem>();
		String redSign = "";
		for (String line : text.split("\n")) {
			// Blank lines, "#" lines and unknown kinds fall through every branch; lines with too
			// few fields are skipped, and extra fields are ignored.
			String[] f = line.trim().split("\\|");
			if (f[0].equals("popup") && f.length >= 5) {
				NewsItem item = new NewsItem();
				item.name = f[1];
				// A rate that is not a number throws here, which abandons the whole parse and
				// leaves the previous lists in place.
				item.rate = Integer.parseInt(f[2].trim());
				item.packageName = f[3];
				// The path is the folder followed directly by the image name; doGetNewsConfig cuts
				// the folder length off again to get the name for the download.
				item.imagePath = folder + f[4];
				newPopups.add(item);
			} else if (f[0].equals("feed") && f.length >= 7) {
				FeedItem item = new FeedItem();
				item.title = f[1];
				item.category = f[2];
				item.packageName = f[3];
				item.version = f[4];
				item.marketUrl = f[5];
				item.imagePath = folder + f[6];
				newFeeds.add(item);
			} else if (f[0].equals("redsign") && f.length >= 2) {
				// When several redsign lines appear, the last one wins.
				redSign = f[1];
			}
		}
		// The lists are only replaced after every line has parsed.
		popups = newPopups;
		feeds = newFeeds;
		return redSign;
	}

	// fetches the config and its images in the background, after delay seconds
	public static void doGetNewsConfig(final int delay) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay * 1000L);
					String text = LibNet.httpGet("/news?app=" + Uri.encode(LibNet.appKey));
					if (text == null)
						return;
					// The config is saved before the images are fetched, so the next init reads it
					// even if downloads fail.
					OutputStream out = new FileOutputStream(new File(folder, "news.txt"));
					out.write(text.getBytes("UTF-8"));
					out.close();
					// An empty red sign is stored too, which clears the previous one.
					PrefSave.setString("RedSign", parse(text));
					List<String> images = new ArrayList<String>();
					for (NewsItem item : popups)
						images.add(item.imagePath);
					for (FeedItem item : feeds)
						images.add(item.imagePath);
					// Every image is fetched again on each run; an entry whose download fails is
					// skipped by the getNext methods until its file exists.
					for (String path : images) {
						String name = path.substring(folder.length());
						LibNet.download("/images/" + Uri.encode(name), new File(path));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static int today() {
		// An eight-digit year-month-day number, so two calls on the same local day compare equal.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	// the next popup whose image is on disk, or null; with checkDate, none once one was given today
	public static NewsItem getNextPopups(boolean checkDate) {
		// The day stamp is written whenever a popup is given, even without checkDate, so a later
		// call with checkDate gives nothing for the rest of that day.
		if (checkDate && PrefSave.getInt("News_Popup_Day", 0) == today())
			return null;
		// A local reference, so a swap by a background parse cannot mix two lists within one loop.
		List<NewsItem> list = popups;
		int start = PrefSave.getInt("News_Popup_Index", 0);
		for (int i = 0; i < list.size(); i++) {
			// The search wraps around from the stored index: with 3 popups and a stored 2, it
			// tries 2, then 0, then 1; the modulo also copes with a stored index past a shorter
			// list.
			int idx = (start + i) % list.size();
			NewsItem item = list.get(idx);
			if (new File(item.imagePath).exists()) {
				// Storing idx + 1 makes the next call start after the entry just given.
				PrefSave.setInt("News_Popup_Index", idx + 1);
				PrefSave.setInt("News_Popup_Day", today());
				return item;
			}
		}
		return null;
	}

	// the next feed entry whose icon is on disk, with the icon loaded, or null
	public static FeedItem getNextFeeds() {
		List<FeedItem> list = feeds;
		int start = PrefSave.getInt("News_Feed_Index", 0);
		for (int i = 0; i < list.size(); i++) {
			int idx = (start + i) % list.size();
			FeedItem item = list.get(idx);
			if (new File(item.imagePath).exists()) {
				PrefSave.setInt("News_Feed_Index", idx + 1);
				// The icon is decoded at full size each time the entry is picked, and is null if
				// decoding fails.
				item.icon = BitmapHelper.decodeBitmapFromFile(item.imagePath, 1);
				return item;
			}
		}
		return null;
	}
}
