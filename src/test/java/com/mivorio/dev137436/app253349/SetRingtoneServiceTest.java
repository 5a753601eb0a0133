package com.mivorio.dev137436.app253349;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import static com.mivorio.dev137436.app253349.AudioServiceTest.episodes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** As the Radio and Podcast screens start it, for a remote track. */
    @Test
    public void aTrackBecomesTheNotificationSound() throws IOException {
        Host host = new Host();
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_ITEM", episodes("ep1.mp3").getItem(0));
        intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.AUDIO_FOLDER", "Podcast4586");
        intent.putExtra("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Host.app().startService(intent);
        host.runServices();

        assertEquals("com.mivorio.dev137436.app253349.SetRingtoneService.RINGTONE_SET",
                shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = Host.app().getContentResolver().openInputStream(sound)) {
            assertEquals(new File("stubs/server/data/audio/ep1.mp3").length(), in.readAllBytes().length);
        }
    }
}
