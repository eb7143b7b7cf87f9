/*
 * Loads the boom.wav resource once into a fixed 20000-byte buffer, builds a Nokia Sound from it
 * and replays it on request. The object registers itself as the sound's listener but ignores state
 * changes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public class SoundPlayer implements SoundListener {

    private Sound sound = null;
    private InputStream soundStream = null;
    private Thread thread = null;
    byte[] soundData = new byte[20000];

    public SoundPlayer() {
        try {
            soundStream = this.getClass().getResourceAsStream("/boom.wav");
            // A single read fills at most 20000 bytes and may return fewer; the rest of the buffer
            // stays zero.
            soundStream.read(soundData, 0, soundData.length);
            sound = new Sound(soundData, Sound.FORMAT_WAV);
            sound.init(soundData, Sound.FORMAT_WAV);
            sound.setSoundListener(this);
        } catch (Exception exception) {
            System.out.println("Exception");
            exception.printStackTrace();
        } finally {
            try {
                if (soundStream != null) {
                    soundStream.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Only effect code 1 is handled; other codes do nothing.
     */
    public void playEffect(int effect) {
        switch (effect) {
            case 1:
                sound.play(1);
                break;
        }
    }

    public void soundStateChanged(Sound sound, int state) {

    }
}
