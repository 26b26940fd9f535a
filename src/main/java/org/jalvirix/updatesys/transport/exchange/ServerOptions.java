/*
 * Holds optional platform constraints: operating system family, OS and JVM bitness, an
 * architecture string and a set of parent IDs, with each flag TRUE, FALSE or NOTSET. The setters
 * normalise input: null flags become NOTSET, an empty arch or empty ID set becomes null, and IDs
 * are lowercased. set copies another instance either completely or only its set values. merge
 * builds on that by cloning the parent and overlaying the child's set values, so child settings
 * win and parent IDs are unioned.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.StringUtils;

public class ServerOptions implements Storable {

    /**
     * NOTSET means the flag has no value; it differs from FALSE, which set with setOnlyIfSet still
     * copies.
     */
    public static enum BooleanTristate {
        TRUE,
        FALSE,
        NOTSET;

        /**
         * Maps null to NOTSET and returns any other constant unchanged, so the setters below never
         * store null.
         */
        public static BooleanTristate convert(BooleanTristate state) {
            if (state == null) {
                return NOTSET;
            }
            if (NOTSET.equals(state)) {
                return NOTSET;
            }
            if (TRUE.equals(state)) {
                return TRUE;
            }
            return FALSE;
        }

        public static BooleanTristate get(Boolean state) {
            if (state == null) {
                return NOTSET;
            }
            if (state) {
                return TRUE;
            }
            return FALSE;

        }

        /**
         * Treats an unset flag as passing; only FALSE gives false.
         */
        public static boolean isTrueOrNull(BooleanTristate state) {
            return (state == null) || (state == BooleanTristate.NOTSET) || (state == BooleanTristate.TRUE);
        }
    }

    protected BooleanTristate windows     = BooleanTristate.NOTSET;
    protected BooleanTristate os64Bit     = BooleanTristate.NOTSET;
    protected BooleanTristate os32Bit     = BooleanTristate.NOTSET;
    protected BooleanTristate jvm64Bit    = BooleanTristate.NOTSET;
    protected BooleanTristate jvm32Bit    = BooleanTristate.NOTSET;
    protected BooleanTristate linux       = BooleanTristate.NOTSET;
    /**
     * Null when no IDs were given, otherwise a lowercased copy; the getter returns this live set,
     * not a copy.
     */
    protected HashSet<String> parentIDList = null;
    protected BooleanTristate mac         = BooleanTristate.NOTSET;
    protected BooleanTristate bsd         = BooleanTristate.NOTSET;

    /**
     * Null rather than empty when no architecture is set.
     */
    protected String          arch        = null;

    public ServerOptions() {
    }

    public String getArch() {
        return arch;
    }

    public BooleanTristate getBsd() {
        return bsd;
    }

    public BooleanTristate getJvm32Bit() {
        return jvm32Bit;
    }

    public BooleanTristate getJvm64Bit() {
        return jvm64Bit;
    }

    public BooleanTristate getLinux() {
        return linux;
    }

    public BooleanTristate getMac() {
        return mac;
    }

    public BooleanTristate getOs32Bit() {
        return os32Bit;
    }

    public BooleanTristate getOs64Bit() {
        return os64Bit;
    }

    public HashSet<String> getParentIDList() {
        return parentIDList;
    }

    public BooleanTristate getWindows() {
        return windows;
    }

    /**
     * @param arch
     *            the arch to set, empty values are stored as null
     */
    public void setArch(String arch) {
        if (StringUtils.isEmpty(arch)) {
            this.arch = null;
        } else {
            this.arch = arch;
        }
    }

    /**
     * @param bsd
     *            the bsd to set
     */
    public void setBsd(BooleanTristate bsd) {
        this.bsd = BooleanTristate.convert(bsd);
    }

    public void setJvm32Bit(BooleanTristate jvm32Bit) {
        this.jvm32Bit = BooleanTristate.convert(jvm32Bit);
    }

    public void setJvm64Bit(BooleanTristate jvm64Bit) {
        this.jvm64Bit = BooleanTristate.convert(jvm64Bit);
    }

    public void setLinux(BooleanTristate linux) {
        this.linux = BooleanTristate.convert(linux);
    }

    public void setMac(BooleanTristate mac) {
        this.mac = BooleanTristate.convert(mac);
    }

    public void setOs32Bit(BooleanTristate os32Bit) {
        this.os32Bit = BooleanTristate.convert(os32Bit);
    }

    public void setOs64Bit(BooleanTristate os64Bit) {
        this.os64Bit = BooleanTristate.convert(os64Bit);
    }

    /**
     * @param parentIDList
     *            the parentIDList to set
     */
    public void setParentIDList(HashSet<String> parentIDList) {

        // A null or empty input clears the list. Otherwise the IDs are copied into a new set,
        // lowercased with the English locale so case-only duplicates merge, and null entries are
        // dropped; for example {"Abc", "ABC", null} becomes {"abc"}. An input holding only nulls
        // leaves an empty set, not null.
        if (parentIDList == null || parentIDList.size() == 0) {
            this.parentIDList = null;
            return;
        }
        HashSet<String> ret = new HashSet<String>();
        for (String id : parentIDList) {
            if (id != null) {
                ret.add(id.toLowerCase(Locale.ENGLISH));
            }
        }
        this.parentIDList = ret;
    }

    public void setWindows(BooleanTristate windows) {
        this.windows = BooleanTristate.convert(windows);
    }

    /**
     * @return the ServerOptions
     */
    @Override
    public ServerOptions clone() {
        // Copies through set with force, so the clone gets its own lowercased parent ID set and
        // later changes to it do not touch this object's set.
        final ServerOptions ret = new ServerOptions();
        ret.set(this);
        return ret;
    }

    public void set(ServerOptions source) {
        set(source, false);
    }

    /**
     * With setOnlyIfSet false every value is copied, NOTSET and null included, so this ends up
     * equal to source. With true, only flags that are not NOTSET, a non-empty arch and a non-null
     * ID set are taken. A null source changes nothing.
     */
    public void set(ServerOptions source, boolean setOnlyIfSet) {
        if (source != null) {
            boolean forceSet = !setOnlyIfSet;
            BooleanTristate is32BitJvm = BooleanTristate.convert(source.getJvm32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitJvm) {
                this.setJvm32Bit(is32BitJvm);
            }
            BooleanTristate is64BitJvm = BooleanTristate.convert(source.getJvm64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitJvm) {
                this.setJvm64Bit(is64BitJvm);
            }
            BooleanTristate isLinux = BooleanTristate.convert(source.getLinux());
            if (forceSet || BooleanTristate.NOTSET != isLinux) {
                this.setLinux(isLinux);
            }

            BooleanTristate isMac = BooleanTristate.convert(source.getMac());
            if (forceSet || BooleanTristate.NOTSET != isMac) {
                this.setMac(isMac);
            }

            BooleanTristate isWindows = BooleanTristate.convert(source.getWindows());
            if (forceSet || BooleanTristate.NOTSET != isWindows) {
                this.setWindows(isWindows);
            }
            BooleanTristate isBsd = BooleanTristate.convert(source.getBsd());
            if (forceSet || BooleanTristate.NOTSET != isBsd) {
                this.setBsd(isBsd);
            }

            BooleanTristate is32BitOS = BooleanTristate.convert(source.getOs32Bit());
            if (forceSet || BooleanTristate.NOTSET != is32BitOS) {
                this.setOs32Bit(is32BitOS);
            }
            BooleanTristate is64BitOS = BooleanTristate.convert(source.getOs64Bit());
            if (forceSet || BooleanTristate.NOTSET != is64BitOS) {
                this.setOs64Bit(is64BitOS);
            }
            // An empty arch is treated as unset here, so in the non-forced case "" never
            // overwrites an existing value.
            String arch = source.getArch();
            if (StringUtils.isEmpty(arch)) {
                arch = null;
            }
            if (forceSet || arch != null) {
                this.setArch(arch);
            }

            HashSet<String> parentIDs = source.getParentIDList();
            if (forceSet || parentIDs != null) {
                final HashSet<String> list = this.getParentIDList();
                // Forced, the list is replaced. Otherwise parent IDs are combined: an existing
                // list gets the source IDs added, lowercased, and its own IDs are kept.
                if (list == null || forceSet) {

                    this.setParentIDList(parentIDs);

                } else {
                    // Adds into this object's current set in place and leaves the source set
                    // unchanged.
                    for (String id : parentIDs) {
                        if (id != null) {
                            list.add(id.toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
            }
        }

    }

    /**
     * When one argument is null the other is returned itself, not a copy. Example: parent has
     * linux=TRUE, mac=TRUE and IDs {a}, and child has mac=FALSE and IDs {B}. The result has
     * linux=TRUE, mac=FALSE and IDs {a, b}, and the parent keeps its own values because only its
     * clone is changed.
     */
    public static ServerOptions merge(ServerOptions child, ServerOptions parent) {
        if (child == null) {
            return parent;
        }
        if (parent == null) {
            return child;
        }
        final ServerOptions ret = parent.clone();

        ret.set(child, true);
        return ret;
    }

}
