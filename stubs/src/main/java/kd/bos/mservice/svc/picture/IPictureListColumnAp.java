// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mservice.svc.picture;

import java.util.List;

/** A list column showing pictures: its thumbnail sizes. */
public interface IPictureListColumnAp {
    void setThumbnailsParamList(List<kd.bos.entity.ThumbnailsParameter> parameters);
}
