/*
 * Rule for one site, made of a host suffix plus a list of video page patterns, and serializable so
 * it can be held inside DetailPageRules.
 */
package com.alvatix.video.videoextractor.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SiteSupportRules implements Serializable {
    private static final long serialVersionUID = 2498959746735057187L;
    private String hostSuffix;
    private List<String> videoPagePatternList;

    /**
     * Takes the place of the Lombok toString, quoting hostSuffix and printing the list through its
     * own toString.
     */
    @Override
    public String toString() {
        return "SiteSupportRules{" +
                "hostSuffix='" + hostSuffix + '\'' +
                ", videoPagePatternList=" + videoPagePatternList +
                '}';
    }
}
