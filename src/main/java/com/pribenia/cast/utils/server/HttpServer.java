package com.pribenia.cast.utils.server;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Base of the app's HTTP servers. NanoHTTPD does the socket work and hands header names over in
 * lower case; a subclass overrides serve(Request) or serve(uri, method, headers, parms, files).
 */
public abstract class HttpServer extends NanoHTTPD {

    /** The address the servers bind to; null binds every interface, so the cast device reaches them. */
    public static String bindAddress = null;

    public HttpServer(int port) {
        super(bindAddress, port);
    }

    /** One request as the servers see it. */
    public static class Request {
        final IHTTPSession session;

        Request(IHTTPSession session) {
            this.session = session;
        }

        public String getUri() {
            return session.getUri();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        return serve(new Request(session));
    }

    /** Hands on to serve(uri, method, headers, parms, files). */
    public Response serve(Request request) {
        return super.serve(request.session);
    }

    protected static Response newResponse(Response.Status status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }

    /** A null stream gives an empty body. */
    protected static Response newResponse(Response.Status status, String mimeType, InputStream data) {
        return newChunkedResponse(status, mimeType, data);
    }

    protected static Response newResponse(Response.Status status, String mimeType, InputStream data, long length) {
        return newFixedLengthResponse(status, mimeType, data, length);
    }

    protected static Response newTextResponse(Response.Status status, String mimeType, String text) {
        return newResponse(status, mimeType, text);
    }

    protected static Response newStreamResponse(Response.Status status, String mimeType, InputStream data) {
        return newResponse(status, mimeType, data);
    }

    protected static Response newStreamResponse(Response.Status status, String mimeType, InputStream data, long length) {
        return newResponse(status, mimeType, data, length);
    }
}
