/*
 * Background loop that plays a melody note by note through a Nokia Sound. play() hands it an array
 * of frequency and duration pairs. While idle, the loop polls every 100 ms; otherwise it plays
 * each pair in turn until the array runs out or stopPlaying clears the flag.
 */
import com.nokia.mid.sound.Sound;

public class NotePlayerThread extends Thread {
    boolean playing;
    int[] notes;
    int noteIndex;
    boolean running;
    Sound sound;
    private final CannonCanvas canvas;

    public NotePlayerThread(CannonCanvas canvas) {
        this.canvas = canvas;
        this.playing = false;
        this.noteIndex = 0;
        this.running = true;
        // This starting tone is replaced by each note's init call.
        this.sound = new Sound(622, 30L);
        this.sound.setGain(230);
    }

    public void run() {
        while (this.running) {
            if (this.playing) {
                // notes holds (frequency, duration) pairs
                if (this.noteIndex >= this.notes.length / 2) {
                    this.playing = false;
                    this.canvas.pause(100);
                } else {
                    this.sound.init(this.notes[this.noteIndex * 2], this.notes[(this.noteIndex * 2) + 1]);
                    this.sound.play(1);
                    // Waits for the note's duration plus a 50 ms gap before moving to the next
                    // pair.
                    this.canvas.pause(this.notes[(this.noteIndex * 2) + 1] + 50);
                    this.noteIndex++;
                }
            } else {
                this.canvas.pause(100);
            }
        }
    }

    public void play(int[] notes) {
        this.playing = true;
        this.noteIndex = 0;
        this.notes = notes;
    }

    public void stopPlaying() {
        this.playing = false;
    }
}
