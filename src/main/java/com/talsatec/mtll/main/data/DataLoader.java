/*
 * Every public call builds its parameters with params, and request then sends them on the worker
 * pool. There get fetches the reply, writeCache stores it when a cache key is given, and the
 * result is posted to the Callback on the main looper. Only first pages (page == 1) and detail
 * replies get a cache key, and the cache getters read those files through readCache with the same
 * key scheme. Messages are the exception: they are never cached by a request, and callers write
 * them through saveMessageCache. Cache files live under PathUtils.DATA_DIR + "comic", one per key.
 */
package com.talsatec.mtll.main.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.talsatec.mtll.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The comic fair's server calls and their local copies. Every call is a GET to COMIC_API + path
 * with the given parameters, run on a worker thread; the reply (JSON: lists as {"listData":[..]},
 * objects as {"data":{..}}) comes back to the Callback on the main thread. The first page of each
 * list and each detail reply are kept in files, which the screens show before the network answers.
 */
public class DataLoader {

	/**
	 * Every request URL starts with this, followed by the call's path.
	 */
	public static final String COMIC_API = "http://sns.service.example/comic/";

	/** Writer follow actions. */
	public static final int ACTION_UNFOLLOW = 1;
	public static final int ACTION_FOLLOW = 2;

	/**
	 * Exactly one of the two methods runs for each request, always on the main thread.
	 */
	public interface Callback {
		void onSuccess(String json);

		/**
		 * message is the exception's message, or the text "null" when the exception carried none,
		 * so a failure never arrives as a null message.
		 */
		void onFailure(String message);
	}

	/**
	 * At most two requests run at once and the rest wait in the queue, so replies can arrive in a
	 * different order from the calls.
	 */
	private static final ExecutorService worker = Executors.newFixedThreadPool(2);
	/**
	 * Bound to the main looper, so callbacks land on the UI thread whatever thread made the call.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// ---- network state ----

	public static boolean isNetworkUnavailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// True both when there is no active network and when one exists but is not connected.
		return info == null || !info.isConnected();
	}

	// ---- lists ----

	public static void loadComicList(String uid, String writer, String keyword, int sort, int page, Callback callback) {
		// The cache key leaves out uid, writer, keyword and sort, so the most recent first page of
		// any filter overwrites the earlier one. Null filters are dropped from the query.
		request("article/list", params("uid", uid, "writer", writer, "kw", keyword, "sort", sort, "page", page),
				page == 1 ? "comic_list" : null, callback);
	}

	public static void searchArticles(String token, String writer, String keyword, int sort, int page,
			Callback callback) {
		// Search results are never written to a cache file.
		request("article/search", params("token", token, "writer", writer, "kw", keyword, "sort", sort, "page", page),
				null, callback);
	}

	public static void loadLikes(String uid, int page, Callback callback) {
		request("user/likes", params("uid", uid, "page", page), page == 1 ? "likes_" + uid : null, callback);
	}

	public static void loadWriterArticles(String uid, String username, int page, Callback callback) {
		// Cached per writer username, not per caller, so different callers viewing the same writer
		// share one file.
		request("writer/articles", params("uid", uid, "username", username, "page", page),
				page == 1 ? "articles_" + username : null, callback);
	}

	public static void loadFansList(String uid, String username, int page, Callback callback) {
		request("writer/fans", params("uid", uid, "username", username, "page", page),
				page == 1 ? "fans_" + username : null, callback);
	}

	public static void requestAttentionList(String uid, int page, Callback callback) {
		request("user/attentions", params("uid", uid, "page", page), page == 1 ? "attention_" + uid : null, callback);
	}

	/**
	 * The reply is not cached here; a caller that wants getMessageCache to return it must call
	 * saveMessageCache itself.
	 */
	public static void loadMessages(String uid, Callback callback) {
		request("user/messages", params("uid", uid), null, callback);
	}

	public static void loadZanList(String token, String articleId, int page, Callback callback) {
		request("article/zans", params("token", token, "article_id", articleId, "page", page),
				page == 1 ? "zans_" + articleId : null, callback);
	}

	public static void loadComments(String uid, String articleId, int page, Callback callback) {
		request("article/comments", params("uid", uid, "article_id", articleId, "page", page),
				page == 1 ? "comments_" + articleId : null, callback);
	}

	// ---- details ----

	public static void loadArticleDetail(String uid, String articleId, Callback callback) {
		// Detail replies are cached on every successful call, since there is no page to check.
		request("article/detail", params("uid", uid, "article_id", articleId), "article_" + articleId, callback);
	}

	public static void loadOwnerInfo(String uid, String username, Callback callback) {
		request("writer/info", params("uid", uid, "username", username), "writer_" + username, callback);
	}

	// ---- actions ----

	public static void zanArticle(String uid, String articleId, Callback callback) {
		// Actions are never cached; only the callback sees their reply.
		request("article/zan", params("uid", uid, "article_id", articleId), null, callback);
	}

	public static void sendArticleAction(String uid, String articleId, int action, Callback callback) {
		request("article/action", params("uid", uid, "article_id", articleId, "action", action), null, callback);
	}

	/** type 0 a comment on the article, 1 a reply to the comment of replyMlid (-1 for none). */
	public static void submitComment(String uid, String articleId, int type, String content, int replyMlid,
			Callback callback) {
		// replyMlid is an int, so it is always sent, -1 included; content, if null, is dropped
		// from the query.
		request("comment/submit",
				params("uid", uid, "article_id", articleId, "type", type, "content", content, "reply_mlid", replyMlid),
				null, callback);
	}

	public static void reportComment(String uid, String username, String commentMlid, String content,
			Callback callback) {
		request("comment/report", params("uid", uid, "username", username, "comment_mlid", commentMlid, "content",
				content), null, callback);
	}

	public static void sendCommentAction(String uid, String commentId, int commentMlid, Callback callback) {
		request("comment/zan", params("uid", uid, "comment_id", commentId, "comment_mlid", commentMlid), null,
				callback);
	}

	/** Follows (ACTION_FOLLOW) or unfollows (ACTION_UNFOLLOW) the writer. */
	public static void focusWriter(String uid, String username, int action, Callback callback) {
		request("writer/focus", params("uid", uid, "username", username, "action", action), null, callback);
	}

	/** Unfollows a followed writer ("1"), follows any other. */
	public static void toggleFocus(String uid, String username, String isFocused, Callback callback) {
		// isFocused "1" sends ACTION_UNFOLLOW (1); "0", null or any other value sends
		// ACTION_FOLLOW (2).
		focusWriter(uid, username, "1".equals(isFocused) ? ACTION_UNFOLLOW : ACTION_FOLLOW, callback);
	}

	// ---- local copies ("" when there is none) ----

	public static String readCachedList() {
		// Reads the file the last first-page comic list reply was written to, whichever filters
		// that request had.
		return readCache("comic_list");
	}

	public static String getLikeCache(String uid) {
		return readCache("likes_" + uid);
	}

	public static String getArticleCache(String username) {
		return readCache("articles_" + username);
	}

	public static String getCachedFansList(String username) {
		return readCache("fans_" + username);
	}

	public static String getCachedAttentionList(String uid) {
		return readCache("attention_" + uid);
	}

	public static String getCachedZanList(String articleId) {
		return readCache("zans_" + articleId);
	}

	public static String getCachedCommentList(String articleId) {
		return readCache("comments_" + articleId);
	}

	public static String getCachedArticleDetail(String articleId) {
		return readCache("article_" + articleId);
	}

	public static String getCachedWriterInfo(String username) {
		return readCache("writer_" + username);
	}

	public static String getMessageCache(String uid) {
		return readCache("messages_" + uid);
	}

	/**
	 * The JSON comes first and the uid second, the reverse of the other cache helpers' order.
	 */
	public static void saveMessageCache(String json, String uid) {
		writeCache("messages_" + uid, json);
	}

	// ---- plumbing ----

	private static Map<String, Object> params(Object... pairs) {
		// Arguments alternate key and value. LinkedHashMap keeps their order, so the query lists
		// them as the call did. A null value drops its key: params("uid", "7", "kw", null, "page",
		// 1) gives uid=7, page=1. An odd number of arguments fails at pairs[i + 1].
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				map.put((String) pairs[i], pairs[i + 1]);
			}
		}
		return map;
	}

	/**
	 * Values go through String.valueOf and are URL-encoded as UTF-8, while keys are appended as
	 * they are. For example, path "user/likes" with uid=7, page=2 gives COMIC_API +
	 * "user/likes?uid=7&page=2", and a space in a value becomes "+".
	 */
	static String buildUrl(String path, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(COMIC_API).append(path);
		char sep = '?';
		for (Map.Entry<String, Object> e : params.entrySet()) {
			try {
				url.append(sep).append(e.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			} catch (Exception ex) {
				// UTF-8 is always supported, so this only rethrows the checked exception.
				throw new IllegalStateException(ex);
			}
			sep = '&';
		}
		return url.toString();
	}

	private static void request(final String path, final Map<String, Object> params, final String cacheKey,
			final Callback callback) {
		worker.execute(new Runnable() {
			public void run() {
				String reply = null;
				String error = null;
				try {
					reply = get(buildUrl(path, params));
					// The cache file is written on the worker before the callback is posted, so a
					// cache read made from onSuccess already sees this reply. The write happens
					// only on success, so a failed request leaves the previous copy in place.
					if (cacheKey != null) {
						writeCache(cacheKey, reply);
					}
				} catch (Exception e) {
					error = String.valueOf(e.getMessage());
				}
				// Copied into final locals so the main-thread Runnable can read them.
				final String json = reply;
				final String message = error;
				mainHandler.post(new Runnable() {
					public void run() {
						if (message == null) {
							callback.onSuccess(json);
						} else {
							callback.onFailure(message);
						}
					}
				});
			}
		});
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A connection attempt longer than 15 s, or a read that waits longer than 30 s, throws,
		// and request turns that into onFailure.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 fails. A 404, for example, reaches the callback as
				// "HTTP 404".
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			connection.disconnect();
		}
	}

	/**
	 * Reads the whole stream into memory in 4 KB chunks and always closes it, even when a read
	 * throws.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static File cacheFile(String key) {
		try {
			// The key is URL-encoded into a single file name, so a "/" in a username or id cannot
			// create a subdirectory: "likes_a/b" becomes "likes_a%2Fb".
			return new File(PathUtils.DATA_DIR + "comic", URLEncoder.encode(key, "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void writeCache(String key, String json) {
		File file = cacheFile(key);
		// Creates the comic directory on first use; the result is not checked, and a failed open
		// then falls into the catch below.
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// The file is replaced with exactly this reply. Any I/O error is dropped, so
				// callers never learn that a write failed.
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	static String readCache(String key) {
		File file = cacheFile(key);
		if (!file.exists()) {
			// A missing file and a failed read both give "", so callers test for an empty string,
			// not null.
			return "";
		}
		try {
			return new String(readAll(new FileInputStream(file)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
