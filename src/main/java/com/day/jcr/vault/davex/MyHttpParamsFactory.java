/*
 * Starts from the HttpClient default parameters, adds a default Referer header list to them, and
 * returns that one shared instance from getDefaultParams.
 */
package com.day.jcr.vault.davex;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.params.DefaultHttpParamsFactory;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.httpclient.params.HttpParamsFactory;

class MyHttpParamsFactory implements HttpParamsFactory {

    private final HttpParams params;

    MyHttpParamsFactory() {
        HttpParamsFactory base = new DefaultHttpParamsFactory();
        params = base.getDefaultParams();
        // every request sends a blank Referer by default
        List<Header> headers = new ArrayList<Header>();
        headers.add(new Header("Referer", "about:blank"));
        // This key holds a list of Header objects that HttpClient sends with its requests.
        params.setParameter("http.default-headers", headers);
    }

    public HttpParams getDefaultParams() {
        // The same object is returned each time, so a caller's changes affect all later callers.
        return params;
    }

}
