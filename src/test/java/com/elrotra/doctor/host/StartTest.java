/*
 * Runs AppHost as a JUnit class, the way the start command does, with System.out captured. The
 * test then checks the printed screens (the launcher and the consent dialog with its texts) and
 * samples the PNG that AppHost writes to SCREEN.
 */
package com.elrotra.doctor.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/** The README's start: AppHost as the command runs it, on a first start. */
public class StartTest {

    @Test
    public void startPrintsLauncherAndWritesItsPicture() throws Exception {
        // The old picture is removed first, so the image read below must have been written by this
        // run.
        AppHost.SCREEN.delete();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Result result;
        try {
            result = JUnitCore.runClasses(AppHost.class);
        } finally {
            // Restored in finally, so a throwing run does not leave System.out redirected.
            System.setOut(out);
        }
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("[screen] LauncherActivity")
                && text.contains("[screen] dialog\n  我已阅读并同意《用户隐私政策》、《使用协议》\n  不同意\n  同意\n"));

        BufferedImage png = ImageIO.read(AppHost.SCREEN);
        // the white consent dialog in the middle (beside its texts), the launcher dimmed behind it
        int mid = png.getRGB(png.getWidth() / 2 - 110, png.getHeight() / 2) & 0xffffff;
        int corner = png.getRGB(2, png.getHeight() - 3) & 0xffffff;
        assertTrue(Integer.toHexString(mid), mid == 0xffffff);
        // A blue channel below 0x90 near the bottom-left corner shows the backdrop is dimmed
        // rather than white.
        assertTrue(Integer.toHexString(corner), (corner & 0xff) < 0x90);
    }
}
