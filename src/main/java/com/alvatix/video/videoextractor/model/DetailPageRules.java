/*
 * Serializable rule set that pairs an integer version with a SiteRules holder, which carries a
 * checksum string and a list of per-site SiteSupportRules; Lombok @Data supplies the accessors,
 * equals, hashCode and toString.
 */
package com.alvatix.video.videoextractor.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class DetailPageRules implements Serializable {
    private static final long serialVersionUID = -6880903033737770101L;

    private int version;
    private SiteRules siteRules;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SiteRules implements Serializable {
        private static final long serialVersionUID = 3808111470817263587L;
        private String checkSum;
        private List<SiteSupportRules> siteList;
    }
}
