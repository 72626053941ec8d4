/*
 * Concrete player on IjkMediaPlayerWrapper. Each start gets a new wrapper, which receives the
 * model's path and header list and then the model's option entries.
 */
package callara.client.android.video.player;

import android.app.Activity;

import callara.client.android.video.player.model.VideoModel;
import callara.client.android.video.player.wrapper.IjkMediaPlayerWrapper;

import java.util.List;

public class IJKMediaPlayerImpl extends AbsPlayer<IjkMediaPlayerWrapper> {

    public IJKMediaPlayerImpl(Activity activity) {
        super(activity);
    }

    @Override
    protected IjkMediaPlayerWrapper newMediaPlayerInstance() {
        return new IjkMediaPlayerWrapper();
    }

    @Override
    protected void setDataSource(IjkMediaPlayerWrapper mediaPlayer, VideoModel videoModel) throws Exception {
        // The header list travels with the path in a single call.
        mediaPlayer.setDataSource(videoModel.getPath(), videoModel.getHeadList());
    }

    @Override
    protected void setOption(IjkMediaPlayerWrapper mediaPlayer, VideoModel videoModel) throws Exception {
        // Options are applied in list order, and a null or empty list sets nothing.
        List<VideoModel.VideoOptionModel> optionModelList = videoModel.getOptionModelList();
        if (optionModelList != null && optionModelList.size() > 0) {
            for (VideoModel.VideoOptionModel optionModel : optionModelList) {
                // A value type of 0 passes the integer value; any other type passes the string
                // value.
                if (optionModel.getValueType() == 0) {
                    mediaPlayer.setOption(optionModel.getCategory(), optionModel.getName(), optionModel.getValueInt());
                } else {
                    mediaPlayer.setOption(optionModel.getCategory(), optionModel.getName(), optionModel.getValueString());
                }
            }
        }
    }
}
