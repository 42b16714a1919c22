/*
 * Package-private base for Rx sources that emit VideoInfo; subclasses supply call.
 */
package app.extract.core;

import com.pelnevel.premium.plugin.models.VideoInfo;

import rx.Observable;

abstract class VideoInfoSubscription implements Observable.OnSubscribe<VideoInfo> {
}
