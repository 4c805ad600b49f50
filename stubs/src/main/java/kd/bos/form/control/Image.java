// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Button implements IImage {
    @Override
    public void setUrl(String url) { record("url", url); }
}
