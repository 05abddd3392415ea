/*
 * Tests two caching servlets against App Engine's local memcache, whose clock reads the now field
 * so a test can move time forward. Each test drives a servlet through get, which mocks a GET
 * request, captures the body and keeps the response mock in resp for verification.
 */
package com.appspot.cache;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.google.appengine.tools.development.testing.*;

import java.io.*;

import javax.servlet.http.*;

import org.junit.*;
import org.mockito.*;

public class CacheServletTest {

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalMemcacheServiceTestConfig());
	/**
	 * Read by the helper's clock on each call, so adding to it ages memcache entries without
	 * waiting.
	 */
	private long now = System.currentTimeMillis();
	/**
	 * Replaced on every get call, so verify checks only the latest response.
	 */
	private HttpServletResponse resp;

	@Before
	public void setUp() {
		helper.setClock(() -> now);
		helper.setUp();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	// A GET as the container sends it; returns the body.
	private String get(final HttpServlet servlet, final String uri, final String ifNoneMatch) throws Exception {
		final HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn("GET");
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getHeader("If-None-Match")).thenReturn(ifNoneMatch);
		final StringWriter body = new StringWriter();
		resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(new PrintWriter(body));
		servlet.service(req, resp);
		return body.toString();
	}

	@Test
	public void simpleCacheRepeatsStoredTextPerPathFor120Seconds() throws Exception {
		final SimpleCacheServlet servlet = new SimpleCacheServlet();
		final String loaded = get(servlet, "/simple/a", null);
		assertTrue(loaded.startsWith("Loaded into cache at "));
		assertTrue(get(servlet, "/simple/b", null).startsWith("Loaded"));
		// 119 seconds on, the entry is still served; at 121 seconds it must reload, bracketing the
		// expiry.
		now += 119_000;
		assertEquals("FROM CACHE: " + loaded, get(servlet, "/simple/a", null));
		now += 2_000;
		assertTrue(get(servlet, "/simple/a", null).startsWith("Loaded"));
	}

	@Test
	public void etagCacheAnswers304OnlyToStoredTag() throws Exception {
		final ETagCacheServlet servlet = new ETagCacheServlet();
		final ArgumentCaptor<String> etag = ArgumentCaptor.forClass(String.class);
		assertTrue(get(servlet, "/etag/a", null).startsWith("Loaded"));
		verify(resp).setHeader(eq("ETag"), etag.capture());
		assertEquals("", get(servlet, "/etag/a", etag.getValue()));
		verify(resp).setStatus(304);
		// A missing tag and one with an extra character must both reload, set no status and send a
		// new ETag.
		for (final String other : new String[] { null, etag.getValue() + "0" }) {
			assertTrue(get(servlet, "/etag/a", other).startsWith("Loaded"));
			verify(resp, never()).setStatus(anyInt());
			verify(resp).setHeader(eq("ETag"), anyString());
		}
	}

}
