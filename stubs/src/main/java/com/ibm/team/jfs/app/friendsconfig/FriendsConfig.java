/*
 * Stand-in for the repository server's friends configuration (host code that can't be had): read
 * from the properties file the server setting "com.ibm.team.repository.friends.file" names, one
 * friend per prefix "friend.<n>." with keys id, title, rootServices, oauthDomain, internal.
 */
package com.ibm.team.jfs.app.friendsconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FriendsConfig {

    public static final String FRIENDS_FILE = "com.ibm.team.repository.friends.file";

    private final List<IFriend> friends = new ArrayList<IFriend>();

    /** The configuration, or null when the server has none. */
    public static FriendsConfig getFriendsConfig() {
        String file = System.getProperty(FRIENDS_FILE);
        if (file == null) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        FriendsConfig config = new FriendsConfig();
        for (int n = 0; p.getProperty("friend." + n + ".id") != null; n++) {
            config.friends.add(friend(p, "friend." + n + "."));
        }
        return config;
    }

    private static IFriend friend(Properties p, String prefix) {
        final String id = p.getProperty(prefix + "id");
        final String title = p.getProperty(prefix + "title");
        final URI rootServices = URI.create(p.getProperty(prefix + "rootServices", ""));
        final String domain = p.getProperty(prefix + "oauthDomain", "");
        final boolean internal = Boolean.parseBoolean(p.getProperty(prefix + "internal"));
        return new IFriend() {
            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public URI getRootServicesLocation() {
                return rootServices;
            }

            public String getOAuthDomain() {
                return domain;
            }

            public boolean isInternal() {
                return internal;
            }
        };
    }

    /** The friends; the internal ones only when includeInternal is set, else all but those. */
    public List<IFriend> getFriends(boolean includeInternal) {
        List<IFriend> result = new ArrayList<IFriend>();
        for (IFriend f : friends) {
            if (includeInternal || !f.isInternal()) {
                result.add(f);
            }
        }
        return result;
    }

    /** The friend with the id, or null. */
    public IFriend getFriendById(String id) {
        for (IFriend f : friends) {
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    public IFriend getFriendMatchForOauthDomain(URI uri) {
        return getFriendMatchForOauthDomain(uri == null ? null : uri.toString());
    }

    /** The friend whose OAuth domain the URL lies in (the longest such domain), or null. */
    public IFriend getFriendMatchForOauthDomain(String url) {
        IFriend best = null;
        for (IFriend f : friends) {
            String d = f.getOAuthDomain();
            if (url != null && !d.isEmpty() && url.startsWith(d) && (best == null || d.length() > best.getOAuthDomain().length())) {
                best = f;
            }
        }
        return best;
    }
}
