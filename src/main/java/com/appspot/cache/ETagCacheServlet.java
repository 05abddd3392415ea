/*
 * Serves GET requests with a two-minute conditional cache: a per-URI tag in memcache is compared
 * with the client's If-None-Match header, and only an exact match gets a bodiless 304.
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

public class ETagCacheServlet extends HttpServlet {

	private static final long serialVersionUID = 4308584640538822293L;

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		
		final MemcacheService s = MemcacheServiceFactory.getMemcacheService();
		final String key = req.getRequestURI() + "." + "etag";
		
		final Object tag = s.get(key);
		// A tag that was never stored or has expired reads as null, which forces a full response.
		if (tag != null &&
			tag.equals(req.getHeader("If-None-Match"))) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		
		// Each miss stores the current millisecond time as the new tag, so any older tag a client
		// still holds stops matching.
		final String etag = Long.toString(System.currentTimeMillis());
		resp.setHeader("ETag", etag);
		
		s.put(key, etag, Expiration.byDeltaSeconds(120 /* == 2 minutes */));
		
		resp.getWriter().write("Loaded into cache at " + new Date());
	}

}
