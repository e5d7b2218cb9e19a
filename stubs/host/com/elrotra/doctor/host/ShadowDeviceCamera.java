/*
 * Device stand-in: a Robolectric shadow of android.hardware.Camera (register it with
 * @Config(shadows = ShadowDeviceCamera.class)). Robolectric's own ShadowCamera hands empty bytes
 * to the picture callback; this camera offers pictures up to 2048x1536 and hands the JPEG
 * callback a real JPEG of the chosen picture size in one solid colour.
 */
package com.elrotra.doctor.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShadowDeviceCamera extends ShadowCamera {

    /** The colour of every frame the camera takes. */
    private static final int FRAME_RGB = 0x3366CC;

    private static Camera sOpened;

    @RealObject
    private Camera realCamera;

    /** The camera that the app opened last. */
    public static Camera getOpened() {
        return sOpened;
    }

    @Implementation
    protected static Camera open() {
        sOpened = open(0);
        return sOpened;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("picture-size-values", "640x480,1280x960,2048x1536");
        return parameters;
    }

    /** Like a device, fails while the preview is stopped, and stops it once the picture is taken. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        super.takePicture(shutter, raw, null);
        stopPreview();
        if (jpeg != null) {
            // Called before takePicture returns, unlike a device, where the JPEG callback arrives
            // later on the looper of the thread that opened the camera.
            jpeg.onPictureTaken(frame(getParameters().getPictureSize()), realCamera);
        }
    }

    private static byte[] frame(Camera.Size size) {
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(FRAME_RGB));
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
