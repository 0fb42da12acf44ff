package com.nordanix.android;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README: mvn -q test -Dtest=StartExample): the launcher activity starts with its
 * application as Android would, the GL system creates the dummy view's surface, the resource menu
 * opens and draws, and its state, its texts and a screenshot (target/start-screen.png) come out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        GameHarness h = new GameHarness().launch();
        ResFileDownloadView menu = h.openMenu();

        // Three ticks let the menu step on from its first state before its state and texts are
        // printed.
        for (int i = 0; i < 3; i++)
        {
            GameHarness.tick(menu);
        }

        System.out.println("Resource menu state: " + menu.m_state);
        for (String text : GameHarness.texts(menu))
        {
            System.out.println("  " + text);
        }

        Bitmap screen = GameHarness.draw(h.game.getWindow().getDecorView());
        // The path is relative to the working directory, which is the project root under mvn, so
        // the file lands in target.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        h.finish();
    }
}
