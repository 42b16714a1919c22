package com.pelnevel.premium.plugin.muxer;

import com.pelnevel.premium.plugin.tags.FormatTags;
import com.pelnevel.premium.plugin.interfaces.MuxFormatChecker;
import com.pelnevel.premium.plugin.models.Format;

import java.util.List;

public class FbFormatMuxer implements MuxFormatChecker {
    @Override
    public boolean isFormatSupported(Format format) {
        // Supported means only that the tag has the fb_ prefix. Unknown fb_ tags are included.
        return FormatTags.isFbTag(format.getTag());
    }

    @Override
    public Format getMuxAudioFormat(Format videoFormat, List<Format> formats) {
        for(Format format : formats){
            if(FormatTags.isAudioTag(format.getTag())){
                return format;
            }
        }
        return null;
    }

    @Override
    public boolean isFormatNeedMux(Format format) {
        return FormatTags.isMuxNeeded(format.getTag());
    }
}
