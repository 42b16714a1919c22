/*
 * Describes one downloadable format (extension, alias, tag, size, MIME type, codec and quality)
 * together with the DownloadPartInfo pieces that make it up, while the nested Quality enum maps
 * text labels to numbers.
 */
package com.alvatix.video.videoextractor.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 8008208045087329061L;

    private String formatExt;
    /**
     * New instances start with the tag "default" whether they are built by the no-arg or the
     * two-argument constructor.
     */
    private String tag = "default";
    private String formatAlias;
    private long size;
    private String mime;
    private Integer codec;
    private Integer quality;
    private List<DownloadPartInfo> partList;

    public DownloadInfo(String formatAlias, String formatExt) {
        this.formatAlias = formatAlias;
        this.formatExt = formatExt;
    }

    public enum Quality {
        QUALITY_720P("720p", 14),
        QUALITY_480P("480p", 13),
        QUALITY_360P("360p", 12);

        private String label;
        private int height;

        Quality(String label, int height) {
            this.label = label;
            this.height = height;
        }

        public String getLabel() {
            return label;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Does a linear, exact and case-sensitive match on the label, so "480p" yields 13, and any
         * unmatched label, null included, yields 0.
         */
        public static int heightOfLabel(String label) {
            for (Quality quality : Quality.values()) {
                if (quality.getLabel().equals(label)) {
                    return quality.getHeight();
                }
            }
            return 0;
        }
    }
}
