package com.day.jcr.vault.fs.nodetype;

import java.io.Writer;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the node type reader, writer and installer for the running JCR version.
 */
public class NodeTypeHandling {
    private static final Logger log = LoggerFactory.getLogger(NodeTypeHandling.class);

    /**
     * Cached result of the JCR 2.0 probe. It is null until hasSpiCommonsReader first runs and
     * fixed after that.
     */
    private static Boolean hasReader;

	/**
	 * Whether this class is present on the classpath decides JCR 2.0 or JCR 1.0 handling.
	 */
	private static final String CLASS_JCR_NODE_TYPE_DEFINITION = "javax.jcr.nodetype.NodeTypeDefinition";
	/**
	 * Implementations are named as strings and loaded reflectively, so only the classes of the
	 * selected version have to be loadable.
	 */
	private static final String CLASS_JCR20_READER = "com.day.jcr.vault.fs.impl.nodetype.jcr20.DefaultCNDReader";
	private static final String CLASS_JCR10_READER = "com.day.jcr.vault.fs.impl.nodetype.jcr10.DefaultCNDReader";
	private static final String CLASS_JCR20_WRITER = "com.day.jcr.vault.fs.impl.nodetype.jcr20.DefaultCNDWriter";
	private static final String CLASS_JCR10_WRITER = "com.day.jcr.vault.fs.impl.nodetype.jcr10.DefaultCNDWriter";

    private static final String CLASS_JCR20_INSTALLER = "com.day.jcr.vault.fs.impl.nodetype.jcr20.JcrNodeTypeInstaller";
    private static final String CLASS_JCR10_INSTALLER = "com.day.jcr.vault.fs.impl.nodetype.jcr20.JackrabbitCNDInstaller";

    /**
     * Tests the availability of the spi-commons reader
     * @return <code>true</code> if the JCR 2.0 node type definition class is available
     */
    public static boolean hasSpiCommonsReader() {
        // The classpath probe runs on the first call only, and later calls reuse the cached
        // answer.
        if (hasReader == null) {
            try {
                NodeTypeHandling.class.getClassLoader().loadClass(CLASS_JCR_NODE_TYPE_DEFINITION);
                log.info(CLASS_JCR_NODE_TYPE_DEFINITION + " detected. Assuming JCR 2.0");
                hasReader = true;
            } catch (ClassNotFoundException e) {
                log.info("No " + CLASS_JCR_NODE_TYPE_DEFINITION + " detected. Assuming JCR 1.0.");
                hasReader = false;
            }
        }
        return hasReader;
    }

    /**
     * Returns the CND Reader for the most appropriate jcr-version
     *
     * @return the cnd reader
     */
	@SuppressWarnings("unchecked")
    public static CNDReader getCNDReader() {
		String clsName = hasSpiCommonsReader() ? CLASS_JCR20_READER : CLASS_JCR10_READER;
		try {
			// The selected class must have a public no-argument constructor.
			Class<CNDReader> cls = (Class<CNDReader>) NodeTypeHandling.class.getClassLoader().loadClass(clsName);
			return cls.newInstance();
		} catch (Exception e) {
			log.error("Unable to load class {}: {}", clsName, e);
			// Any failure to load or instantiate surfaces as an unchecked IllegalStateException
			// that wraps the cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the most appropriate node type installer for the currently running jcr version.
	 *
     * @param session the session
	 * @return the node type installer
	 */
	@SuppressWarnings("unchecked")
    public static NodeTypeInstaller getDefaultInstaller(Session session) {
		String clsName = hasSpiCommonsReader() ? CLASS_JCR20_INSTALLER : CLASS_JCR10_INSTALLER;
		try {
			Class<NodeTypeInstaller> cls = (Class<NodeTypeInstaller>) NodeTypeHandling.class.getClassLoader().loadClass(clsName);
			// The selected installer must have a public constructor taking exactly one Session.
			return cls.getConstructor(Session.class).newInstance(session);
		} catch (Exception e) {
			log.error("Unable to load class {}: {}", clsName, e);
			throw new IllegalStateException(e);
		}
	}

    /**
     * Returns a cnd writer.
     *
     * @param out the writer
     * @param s the session
     * @param includeNS also include namespace mappings when set to <code>true</code>
     *
     * @return a cnd writer
     */
    @SuppressWarnings("unchecked")
    public static CNDWriter getCNDWriter(Writer out, Session s, boolean includeNS) {
        String clsName = hasSpiCommonsReader() ? CLASS_JCR20_WRITER : CLASS_JCR10_WRITER;
        try {
            Class<CNDWriter> cls = (Class<CNDWriter>) NodeTypeHandling.class.getClassLoader().loadClass(clsName);
            // The lookup uses the primitive boolean.class, so the target constructor must declare
            // boolean and not Boolean.
            return cls.getConstructor(Writer.class, Session.class, boolean.class).newInstance(out, s, includeNS);
        } catch (Exception e) {
            log.error("Unable to load class {}: {}", clsName, e);
            throw new IllegalStateException(e);
        }
    }
}
