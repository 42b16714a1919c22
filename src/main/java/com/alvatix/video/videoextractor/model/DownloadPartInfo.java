/*
 * One piece of a download, holding the request headers to send, the list of URLs for that piece
 * and its size, with Lombok-generated accessors and constructors.
 */
package com.alvatix.video.videoextractor.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DownloadPartInfo implements Serializable {
    private static final long serialVersionUID = -8638344568473582564L;
    private Map<String, String> headers;
    private List<String> urlList;
    private long size;
}
