package com.day.packageshare.client.impl.proxy;

import com.day.packageshare.client.Proxy;
import com.day.packageshare.client.ProxyTracker;
import com.day.packageshare.client.TrackingInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyImpl implements DocumentHandler, Proxy {

    /** the default logger */
    private static final Logger log = LoggerFactory.getLogger(ProxyImpl.class);

    /**
     * the rewrite path prefix
     */
    private String rewritePath;

    /**
     * the spool path prefix
     */
    private String spoolPath;

    /**
     * the target URL
     */
    private URI targetURL;

    /**
     * the output writer
     */
    private Writer writer;

    /**
     * flag indicating if the type attribute is ignored
     * when determining if the link should be spooled.
     * This only has an impact on the A tag.
     */
    private boolean ignoreTypeAttribute;

    /**
     * the http client
     */
    private final HttpClient httpClient;

    /**
     * extra parameters to be passed.
     */
    private List<NameValuePair> extraParams = new LinkedList<NameValuePair>();

    /**
     * extra files to be send with the request.
     */
    private List<FilePart> extraFiles = new LinkedList<FilePart>();

    /**
     * extra headers to be passed.
     */
    private List<Header> extraHeaders = new LinkedList<Header>();

    /**
     * the socket timeout, defaults to 1 min
     */
    private int soTimeout = 60000;

    /**
     * the http state
     */
    private HttpState httpState;

    /**
     * the http connection
     */
    private HttpMethodBase httpMethod;

    /**
     * the content type
     */
    private String contentType;

    /**
     * the last modification date (http header format)
     */
    private String lastModified;

    /**
     * the credentials to be used. null if no crednetials are required.
     */
    private Credentials credentials;

    /**
     * the tracker
     */
    private ProxyTracker tracker;

    /**
     * the context path of this webapp
     */
    private String contextPath = "";

    /** the id string passed to the publisher */
    private String idString = null;

    /** The follow redirects flag. */
    private boolean followRedirects = false;

    /**
     * Constructor
     * 
     * @param httpClient the http client
     */
    public ProxyImpl(final HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * @return the rewritePath
     */
    public String getRewritePath() {
        return this.rewritePath;
    }

    /**
     * @param value the rewritePath to set
     */
    public void setRewritePath(String value) {
        this.rewritePath = value;
    }

    /**
     * @return the spoolPath
     */
    public String getSpoolPath() {
        return this.spoolPath;
    }

    /**
     * @param value the spoolPath to set
     */
    public void setSpoolPath(String value) {
        this.spoolPath = value;
    }

    /**
     * @return the tracker
     */
    public ProxyTracker getTracker() {
        return this.tracker;
    }

    /**
     * @param followRedirects the follow Redirects flag to set
     */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * @param value the tracker to set
     */
    public void setTracker(ProxyTracker value) {
        this.tracker = value;
    }

    /**
     * @param id the id string passed to the publisher
     */
    public void setIdString(String id) {
        this.idString = id;
    }

    /**
     * @param path set the context path of a 'parent' web application.
     */
    public void setContextPath(String path) {
        // Strips at most one trailing slash so that rewriteURL, which appends spoolPath or
        // rewritePath directly, does not produce "//". "/app/" becomes "/app", and "/" becomes "".
        // A null path throws.
        if(path.length() > 0 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.contextPath = path;
    }

    /**
     * Add an extra parameter to be send with the post or get request.
     * 
     * @param name the form element name
     * @param value the parameter value
     */
    public void addExtraParameter(String name, String value) {
        this.extraParams.add(new NameValuePair(name, value));
    }

    /**
     * Adds an extra header.
     * 
     * @param name header name
     * @param value header value
     */
    public void addExtraHeader(String name, String value) {
        this.extraHeaders.add(new Header(name, value));
    }

    /**
     * Add an extra file to be send with the post or get request.
     * The received file name will be <code>file.getName()</code>.
     * 
     * @param name the form element name
     * @param file the file
     * 
     * @throws FileNotFoundException if the file does not exist
     */
    public void addExtraFile(String name, File file)
    throws FileNotFoundException {
        this.extraFiles.add(new FilePart(name, new MyFilePartSource(file)));
    }

    /**
     * Add an extra file to be send with the post or get request.
     * The received file name will be <code>filename</code>, which may or
     * may not be identical to <code>file.getName()</code>.
     * 
     * @param name the form element name
     * @param file the file
     * @param filename the filename used in the submission
     * 
     * @throws FileNotFoundException if the file does not exist
     */
    public void addExtraFile(String name, File file, String filename)
    throws FileNotFoundException {
        this.extraFiles.add(new FilePart(name, new MyFilePartSource(file, filename)));
    }

    /**
     * @return Returns the ignoreTypeAttribute.
     */
    public boolean isIgnoreTypeAttribute() {
        return this.ignoreTypeAttribute;
    }

    /**
     * @param value Sets the ignoreTypeAttribute.
     */
    public void setIgnoreTypeAttribute(boolean value) {
        this.ignoreTypeAttribute = value;
    }

    /**
     * Sets the writer used for spooling
     * @param writer the writer
     */
    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Sets the default socket timeout. The default is 1 min.
     * @param millis the number of milliseconds.
     */
    public void setSoTimeout(int millis) {
        this.soTimeout = millis;
    }

    /**
     * Returns the credentials used or <code>null</code>.
     * @return the credentials
     */
    public Credentials getCredentials() {
        return this.credentials;
    }

    /**
     * Sets the credentials. If set auth preemptive will be used. 
     * @param credentials The credentials to set.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * @see DocumentHandler#onStart()
     */
    public void onStart()
            throws IOException {
    }

    /**
     * @see DocumentHandler#onStartElement(java.lang.String, AttributeList, char[], int, int, boolean)
     */
    public void onStartElement(String name, AttributeList attList, char[] ch, int offs, int len, boolean empty)
            throws IOException {
        String post = null;
        String ucName = name.toUpperCase();
        if (ucName.equals("A")) {
            // An A tag with a type attribute is spooled, unless ignoreTypeAttribute is set. Any
            // other A goes through the rewrite path.
            boolean hasFile = !this.ignoreTypeAttribute && attList.containsAttribute("type");
            rewriteRef(attList, "HREF", hasFile);
        } else if (ucName.equals("AREA")) {
            rewriteRef(attList, "HREF", false);
        } else if (ucName.equals("FORM")) {
            post = rewriteForm(attList);
        } else if (ucName.equals("FRAME")) {
            rewriteRef(attList, "SRC", true);
        } else if (ucName.equals("IFRAME")) {
            rewriteRef(attList, "SRC", true);
        } else if (ucName.equals("IMG")) {
            rewriteRef(attList, "SRC", true);
        } else if (ucName.equals("INPUT")) {
            rewriteRef(attList, "SRC", true);
        } else if (ucName.equals("LINK")) { 
            rewriteRef(attList, "HREF", true);
        } else if (ucName.equals("SCRIPT")) {
            rewriteRef(attList, "SRC", true);
        } else if (ucName.equals("TABLE")) {
            rewriteRef(attList, "BACKGROUND", true);
        } else if (ucName.equals("TD")) {
            rewriteRef(attList, "BACKGROUND", true);
        } else if (ucName.equals("TR")) {
            rewriteRef(attList, "BACKGROUND", true);
        }

        // write start element
        if (attList.isModified()) {
            this.writer.write(serialize(name, attList, empty));
        } else {
            this.writer.write(ch, offs, len);
        }
        // write post tag?
        if (post != null) {
            this.writer.write(post);
        }
    }

    /**
     * Serializes the start element.
     *
     * @param name element name
     * @param attList attributes
     * @param empty flag indicating an empty element
     * @return start element tag
     */
    private String serialize(String name, AttributeList attList, boolean empty) {
        StringBuffer buf = new StringBuffer(256);

        buf.append("<");
        buf.append(name);

        String value;
        Iterator<String> it = attList.attributeNames();
        while (it.hasNext()) {
            // Reuses the parameter; the element name has already been appended.
            name = it.next();
            value = attList.getQuotedValue(name);

            buf.append(" ");
            buf.append(name);
            // An attribute without a value is written as a bare name, as in "checked".
            if (value != null) {
                buf.append('=');
                buf.append(value);
            }
        }
        if (empty) {
            buf.append(" /");
        }
        buf.append(">");

        return buf.toString();
    }

    /**
     * @see DocumentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int offs, int len)
            throws IOException {
        this.writer.write(ch, offs, len);
    }

    /**
     * @see DocumentHandler#characters(java.lang.String)
     */
    public void characters(String c) throws IOException {
        this.writer.write(c);        
    }

    /**
     * @see DocumentHandler#onEndElement(java.lang.String, char[], int, int)
     */
    public void onEndElement(String name, char[] ch, int offs, int len) {
        try {
            this.writer.write(ch, offs, len);
        } catch (IOException e) {
            // The handler signature declares no IOException, so a write failure surfaces
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @see DocumentHandler#onEnd()
     */
    public void onEnd() throws IOException {
        this.writer.flush();
    }

    /**
     * Changes the URL of the form action.
     * @param attList the attribute list
     * @return always <code>null</code>
     */
    private String rewriteForm(AttributeList attList) {
        String action = attList.getValue("ACTION");
        if (action != null && action.length() > 0) {
            String method = attList.getValue("METHOD");
            // Only a form whose method is POST, in any case, is mapped to the spool path. A
            // missing method counts as not POST.
            action = rewriteURL(action, "POST".equalsIgnoreCase(method));
            attList.setValue("ACTION", action);
        }
        return null;
    }

    /**
     * Rewrite a reference. This method will patch the reference.
     * @param attList the attribute list of the element
     * @param attName the reference attribute
     * @param spool the spool flag
     */
    private void rewriteRef(AttributeList attList, String attName, boolean spool) {
        String ref = attList.getValue(attName);
        if (ref != null) {
            attList.setValue(attName, rewriteURL(ref, spool));
        }
    }

    /**
     * Patches the url and return the final rewritten URL.
     * 
     * @param url the current url of the document
     * @param spool the spool flag
     * @return the remapped url.
     */
    public String rewriteURL(String url, boolean spool) {
        // A fragment-only reference points into the same page and is kept as is.
        if (url.startsWith("#")) {
            return url;
        }

        // check if URL is absolute
        int c0 = url.indexOf('/');
        int c1 = url.indexOf(':');
        if (c1 >= 0 && (c0 < 0 || c1 < c0)) {
            return url;
        }

        // check if URL is context relative
        if (c0 != 0) {
            try {
                java.net.URI base = new java.net.URI(this.targetURL.getEscapedPath());
                java.net.URI ref = base.resolve(url);
                url = ref.toString();
            } catch (URISyntaxException e) {
                // On a resolve failure the reference is left as given and still gets the prefixes
                // below.
                log.warn("Error during creating relative link: {}", e.toString());
            }
        }

        // The result is contextPath, then spoolPath or rewritePath, then the path. With "/ctx",
        // "/spool" and "/a/b.png" it is "/ctx/spool/a/b.png".
        StringBuffer newValue = new StringBuffer(this.contextPath);
        if (spool) {
            newValue.append(this.spoolPath);
        } else {
            newValue.append(this.rewritePath);
        }
        newValue.append(url);
        return newValue.toString();
    }

    /**
     * Rewrites an HTML document
     * @param in the input stream
     * @throws IOException if an error occurs
     */
    private void rewriteHtml(InputStream in)
            throws IOException {
        // Without a charset in the Content-Type, ISO-8859-1 is assumed. Everything after
        // "charset=" is taken, so "text/html; charset=UTF-8" yields "UTF-8". This needs a prior
        // request, since contentType is set only there.
        String enc = "8859_1";
        int p = this.contentType.indexOf("charset=");
        if (p != -1) {
            enc = this.contentType.substring(p + "charset=".length()).trim();
        }

        // build inclusion set for parser
        HashSet<String> inclusionSet = new HashSet<String>();
        inclusionSet.add("A");
        inclusionSet.add("AREA");
        inclusionSet.add("FORM");
        inclusionSet.add("FRAME");
        inclusionSet.add("IFRAME");
        inclusionSet.add("IMG");
        inclusionSet.add("INPUT");
        inclusionSet.add("LINK");
        inclusionSet.add("SCRIPT");
        inclusionSet.add("TABLE");
        inclusionSet.add("TD");
        inclusionSet.add("TR");
        inclusionSet.add("NOREWRITE");

        // start parser
        HtmlParser parser = new HtmlParser();
        parser.setTagInclusionSet(inclusionSet);
        parser.setDocumentHandler(this);
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(in, enc));
            char[] buf = new char[2048];
            int size;
            while ((size = r.read(buf)) != -1) {
                parser.update(buf, 0, size);
            }
            // Lets the parser complete whatever is still pending after the last chunk.
            parser.finished();
        } finally {
            // Closing the reader also closes the response stream.
            IOUtils.closeQuietly(r);
        }
    }

    /**
     * Spool css file
     * @param out the output writer
     * @throws IOException if an error occurs
     */
    public void spoolCss(Writer out)
            throws IOException {

        String enc = "8859_1";
        int p = this.contentType.indexOf("charset=");
        if (p != -1) {
            enc = this.contentType.substring(p + "charset=".length()).trim();
        }

        // read whole file
        long time = System.currentTimeMillis();
        String css = "";
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(
                    this.httpMethod.getResponseBodyAsStream(), enc));
            css = IOUtils.toString(r);
        } finally {
            IOUtils.closeQuietly(r);
        }
        time = System.currentTimeMillis() - time;
        log.debug("read css in {}ms {} bytes", time, css.length());

        char[] data = css.toCharArray();
        Pattern p1 = Pattern.compile("url\\((.*?)\\)");
        Matcher m = p1.matcher(css);
        int lastPos = 0;
        // The text between matches is copied unchanged, and each url(...) argument is written
        // through rewriteURL with spooling on.
        while (m.find()) {
            out.write(data, lastPos, m.start() - lastPos);
            out.write("url(");
            out.write(rewriteURL(m.group(1), true));
            out.write(")");
            lastPos = m.end();
        }
        // Writes the tail after the last match, or the whole file when nothing matched.
        out.write(data, lastPos, data.length - lastPos);
        out.flush();
    }

    /**
     * Executes a GET request on the given url.
     * @param url the target url
     * @return the http status code
     * @throws IOException if an error occurs
     */
    public int doGet(String url)
        throws IOException {
        // Each instance carries one request at a time. A second doGet or doPost throws until
        // close() has cleared httpMethod.
        if (this.httpMethod != null) {
            throw new IllegalStateException("already connected");
        }

        try {
            // The URL is taken as unescaped and encoded as UTF-8. A parse failure is rethrown as
            // an IOException with the URIException as its cause.
            this.targetURL = new URI(url, false, "utf-8");
        } catch (URIException e) {
            IOException io = new IOException();
            io.initCause(e);
            throw io;
        }

        // Works on a copy so the id and login parameters are never added to extraParams, and a
        // later request after close() does not accumulate them.
        List<NameValuePair> ps = new LinkedList<NameValuePair>(this.extraParams);
        if (this.idString != null) {
            ps.add(new NameValuePair("daypsid", this.idString));
        }
        // The login parameter is added only when credentials are set and the URL does not already
        // name it, so it is never sent twice.
        if (this.credentials != null && url.indexOf("sling:authRequestLogin") < 0) {
            ps.add(new NameValuePair("sling:authRequestLogin", "1"));
        }

        this.httpMethod = new GetMethod();
        this.httpMethod.setURI(this.targetURL);
        if (!ps.isEmpty()) {
            this.httpMethod.setQueryString(ps.toArray(new NameValuePair[ps.size()]));
        }
        for (Header h: this.extraHeaders) {
            this.httpMethod.addRequestHeader(h);
        }
        this.httpMethod.addRequestHeader("User-Agent", "Day cq-packageshare-client");
        // The redirect flag is applied to GET only. doPost leaves the method default.
        this.httpMethod.setFollowRedirects(this.followRedirects);
        this.httpMethod.getParams().setSoTimeout(this.soTimeout);

        // create http state
        this.httpState = new HttpState();
        // Preemptive auth sends the credentials with the first request instead of waiting for a
        // challenge. AuthScope.ANY offers them to any host, port and realm.
        if (this.credentials != null) {
            this.httpState.setAuthenticationPreemptive(true);
            this.httpState.setCredentials(AuthScope.ANY, this.credentials);
        }

        // execute get
        this.httpClient.executeMethod(null, this.httpMethod, this.httpState);

        // retrieve content type
        Header hdr = this.httpMethod.getResponseHeader("Content-Type");
        // A missing Content-Type falls back to "text/plain". This keeps contentType non-null for
        // isHtml and the charset lookups, and makes such responses non-HTML.
        this.contentType = hdr == null ? "text/plain" : hdr.getValue();

        Header h = this.httpMethod.getResponseHeader("Last-Modified");
        // Only GET records Last-Modified. doPost leaves whatever value was there before.
        this.lastModified = h == null ? null : h.getValue();

        return this.httpMethod.getStatusCode();
    }

    /**
     * Executes a POST request on the given url.
     * @param url the target url
     * @return the http status code
     * @throws IOException if an error occurs
     */
    public int doPost(String url)
        throws IOException {
        if (this.httpMethod != null) {
            throw new IllegalStateException("already connected");
        }

        try {
            this.targetURL = new URI(url, false, "utf-8");
        } catch (URIException e) {
            IOException io = new IOException();
            io.initCause(e);
            throw io;
        }

        List<NameValuePair> ps = new LinkedList<NameValuePair>(this.extraParams);
        if (this.idString != null) {
            ps.add(new NameValuePair("daypsid", this.idString));
        }
        if (this.credentials != null && url.indexOf("sling:authRequestLogin") < 0) {
            ps.add(new NameValuePair("sling:authRequestLogin", "1"));
        }

        PostMethod m = new PostMethod();
        m.setURI(this.targetURL);
        this.httpMethod = m;
        // Without extra files the parameters go form-encoded. With files, a multipart body is sent
        // with the files first and each parameter as a string part after them.
        if (this.extraFiles.isEmpty()) {
            m.addParameters(ps.toArray(new NameValuePair[ps.size()]));
        } else {
            List<Part> parts = new LinkedList<Part>(this.extraFiles);
            for (NameValuePair nvp: ps) {
                parts.add(new StringPart(nvp.getName(), nvp.getValue()));
            }
            m.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), m.getParams()));
        }
        for (Header h: this.extraHeaders) {
            this.httpMethod.addRequestHeader(h);
        }
        this.httpMethod.addRequestHeader("User-Agent", "Day cq-packageshare-client");
        this.httpMethod.getParams().setSoTimeout(this.soTimeout);

        // create http state
        this.httpState = new HttpState();
        if (this.credentials != null) {
            this.httpState.setAuthenticationPreemptive(true);
            this.httpState.setCredentials(AuthScope.ANY, this.credentials);
        }

        // execute post
        this.httpClient.executeMethod(null, this.httpMethod, this.httpState);

        // retrieve content type
        Header hdr = this.httpMethod.getResponseHeader("Content-Type");
        this.contentType = hdr == null ? "text/plain" : hdr.getValue();

        return this.httpMethod.getStatusCode();
    }

    /**
     * Closes all resources maintained during the http method execution.
     *
     */
    public void close() {
        if (this.httpMethod != null) {
            // Releasing the connection and clearing the field allows the next doGet or doPost.
            this.httpMethod.releaseConnection();
            this.httpMethod = null;
        }
        if (this.httpState != null) {
            this.httpState.clear();
            this.httpState = null;
        }
    }

    /**
     * @return <code>true</code> if the content type header starts with
     *   <code>text/html</code>.
     */
    public boolean isHtml() {
        return this.contentType != null
            && this.contentType.startsWith("text/html");
    }

    /**
     * @return the content type header
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * @return the last modified date
     */
    public String getLastModified() {
        return this.lastModified;
    }

    /**
     * Set the last modified date
     * 
     * @param date the last modification date (http header format)
     */
    public void setLastModified(String date) {
        this.lastModified = date;
    }

    /**
     * @return the http content length
     */
    public long getContentLength() {
        // Only valid between a request and close(), while httpMethod is set.
        return this.httpMethod.getResponseContentLength();
    }

    /**
     * @see com.day.packageshare.client.Proxy#getLocation(boolean, boolean)
     */
    public String getLocation(boolean rewrite, boolean spool) {
        String location = getResponseHeaderValue("Location");
        if (location == null) {
            log.error("No location header in response.");
            return null;
        }
        if (rewrite) {
            // Only server-relative locations can be rewritten. An absolute location makes this
            // return null.
            if (!location.startsWith("/")) {
                log.error("Location must not be absolute url.");
                return null;
            }
            location = rewriteURL(location, spool);
        }
        return location;
    }

    /**
     * Returns the response header or <code>null</code>
     * @param name the header name
     * @return the response header
     */
    public Header getResponseHeader(String name) {
        return this.httpMethod.getResponseHeader(name);
    }

    /**
     * Returns the value of a specific response header or <code>null</code>
     * @param name the name of the header
     * @return the value of the header or <code>null</code>
     */
    public String getResponseHeaderValue(String name) {
        Header header = this.httpMethod.getResponseHeader(name);
        return header == null ? null : header.getValue();
    }

    /**
     * Writes the rewritten content to a <code>Writer</code>.
     * @param writer the writer
     * @throws IOException if an error occurs
     */
    public void rewrite(Writer writer)
            throws IOException {
        // A writer set with setWriter takes precedence. The argument is used only when none is
        // set, and it then stays set.
        if (this.writer == null) {
            this.writer = writer;
        }

        InputStream in = this.httpMethod.getResponseBodyAsStream();
        try {
            if (in != null) {
                rewriteHtml(in);                
            }
        } finally {
            IOUtils.closeQuietly(in);
            // Closes the proxy, so the body can be read only once.
            close();
        }
    }

    /**
     * Spools the content to an <code>OutputStream</code>.
     * @param out the output stream
     * @return the number of bytes written or  <code>-1</code> if
     *   no content was written
     * @throws IOException if an error occurs
     */
    public int spool(OutputStream out)
            throws IOException {
        int size = -1;
        InputStream in = this.httpMethod.getResponseBodyAsStream();
        try {
            if (in != null) {
                // This is -1 when the length is unknown, and it is passed to the tracker as it is.
                long total = this.httpMethod.getResponseContentLength();
                byte[] buf = new byte[8192];
                int count;
                long written = 0;
                while (-1 != (count = in.read(buf))) {
                    out.write(buf, 0, count);
                    written += count;
                    if (this.tracker != null) {
                        this.tracker.onProgress(written, total);
                    }
                }
                // The returned count is narrowed to int, while the tracker receives the full long
                // count.
                size = (int) written;
            }
        } finally {
            IOUtils.closeQuietly(in);
            close();
        }

        // Stays -1 when the response has no body.
        return size;
    }

    /**
     * Fetches the content of the response and returns it as a string.
     * Note that a call to this method automatically <code>close</code>
     * this proxy. No more operations can be performed on this proxy
     * instance.
     * @return the content of the response, the response charset will be used.
     */
    public String fetch() throws IOException {
        try {
            StringWriter ret = new StringWriter();
            // Closes the proxy afterwards in every case. The response charset decides the
            // decoding.
            IOUtils.copy(this.httpMethod.getResponseBodyAsStream(), ret, this.httpMethod.getResponseCharSet());
            return ret.toString();
        } finally {
            this.close();
        }
    }

    /**
     * Custom file part source
     */
    public class MyFilePartSource extends FilePartSource {

        public MyFilePartSource(File file)
                throws FileNotFoundException {
            super(file);
        }

        public MyFilePartSource(File file, String fileName)
                throws FileNotFoundException {
            super(fileName, file);
        }

        @Override
        public InputStream createInputStream()
                throws IOException {
            InputStream in = super.createInputStream();
            if (tracker != null) {
                // The file length is the total given to the tracker for upload progress.
                return new TrackingInputStream(in, getLength(), tracker);
            }
            return in;
        }
    }
}
