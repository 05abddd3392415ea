/*
 * Returns per-URI content cached in memcache for two minutes: the first request builds and stores
 * a timestamped string, and later requests within that window get the stored string back with a
 * prefix.
 */
package com.appspot.cache;

import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleCacheServlet extends HttpServlet {

	private static final long serialVersionUID = 1211642763887796727L;

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		
		final MemcacheService s = MemcacheServiceFactory.getMemcacheService();
		final String key = req.getRequestURI() + "." + "article";
		String content = (String) s.get(key);
		
		if (content == null) {
			content = "Loaded into cache at " + new Date();
			s.put(key, content, Expiration.byDeltaSeconds(120 /* == 2 minutes */));
		} else {
			// The prefix goes only into the response, not into the stored value, so repeated hits
			// never stack it.
			content = "FROM CACHE: " + content;
		}
		
		resp.getWriter().write(content);
	}

}
