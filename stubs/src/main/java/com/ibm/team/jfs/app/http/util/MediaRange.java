/*
 * Stand-in for the repository server's media range of an Accept header (host code that can't be
 * had): "type/subtype;q=0.5" ranges, most preferred first.
 */
package com.ibm.team.jfs.app.http.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaRange {

    private final String type;
    private final double quality;

    private MediaRange(String type, double quality) {
        this.type = type;
        this.quality = quality;
    }

    /** The ranges of an Accept header value, by falling quality (stable for equal ones). */
    public static MediaRange[] parse(String accept) {
        List<MediaRange> ranges = new ArrayList<MediaRange>();
        if (accept != null) {
            for (String part : accept.split(",")) {
                String[] params = part.trim().split(";");
                if (params[0].trim().isEmpty()) {
                    continue;
                }
                double q = 1.0;
                for (int i = 1; i < params.length; i++) {
                    String p = params[i].trim();
                    if (p.startsWith("q=")) {
                        try {
                            q = Double.parseDouble(p.substring(2));
                        } catch (NumberFormatException e) {
                            q = 0;
                        }
                    }
                }
                ranges.add(new MediaRange(params[0].trim(), q));
            }
        }
        ranges.sort(Comparator.comparingDouble((MediaRange r) -> -r.quality));
        return ranges.toArray(new MediaRange[ranges.size()]);
    }

    /** The type and subtype, e.g. "application/rdf+xml". */
    public String getType() {
        return type;
    }

    public double getQuality() {
        return quality;
    }
}
