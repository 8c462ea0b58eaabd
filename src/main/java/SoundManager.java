/*
 * Builds five tone sounds from built-in byte arrays, plays or stops them, and starts device
 * vibration, with sound and vibration each gated by a GameCanvas flag. loadSounds must run before
 * playSound or stopSounds, because both index the sounds array directly. Playing any sound first
 * stops all five, so only one plays at a time.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public final class SoundManager
{
    
    public static Sound[] sounds;//声音数组
    //铃声数据 (Sound.FORMAT_TONE)
    public static final byte[] soundData0 = { 2, 74, 58, 64,
        4, 0, 109, 28, 69, -124, 24, 66, 4, 96, 78, 4,
        32, 82, 4, 24, 110, 8, 51, 2, 12, 33, 2, -52,
        73, 72, 16, -127, 56, 16, -126, 13, -64, -124, 18, 69, -124, 16,
        -125, 108, 73, 22, 16, 97, 8, 17, -127, 56, 16, -127, 72, 16,
        97, -72, 32, -52, 8, 48, -124, 11, 64, -124, 18, 82,
        4, 32, 78, 4, 32, -125, 112, 33, 4, -111, 32, 0 };
    public static final byte[] soundData3 = { 2, 74, 58, 64,
        4, 0, 37, 28, 77, 4, 24, 85, -120, 54,
        -62, 12, 52, 66, 4, 32, -124, -109, 97, 4,
        21, 98, 13, -80, -125, 13, 16, 0 };
    public static final byte[] soundData1 = { 2, 74, 58, 64,
        4, 0, 9, 36, -126, 84, 35, 64, 0 };
    public static final byte[] soundData2 = { 2, 74, 58, 64,
        4, 0, 11, 36, -126, 53, 37, 83, 21, 0 };
    public static final byte[] soundData4 = { 2, 74, 58, 64,
        4, 0, 9, 38, -126, 81, 35, 80, 0 };
    
    public final static void loadSounds()
    {
        sounds = new Sound[5];
        sounds[0] = new Sound( soundData0, Sound.FORMAT_TONE );
        sounds[1] = new Sound( soundData1, Sound.FORMAT_TONE );
        sounds[2] = new Sound( soundData2, Sound.FORMAT_TONE );
        sounds[3] = new Sound( soundData3, Sound.FORMAT_TONE );
        sounds[4] = new Sound( soundData4, Sound.FORMAT_TONE );
        // Every sound gets the same gain of 200, so all five play at one volume.
        sounds[0].setGain( 200 );
        sounds[1].setGain( 200 );
        sounds[2].setGain( 200 );
        sounds[3].setGain( 200 );
        sounds[4].setGain( 200 );
    }

    public final static void playSound(int soundId)
    {
        if( GameCanvas.soundOn )
        {
            // Stopping everything first means a new request cuts off a looping sound as well as a
            // one-shot one.
            stopSounds();
            switch ( soundId )
            {
                // Sounds 0 and 3 get a loop count of 0 and the rest get 1; with this Sound API a
                // count of 0 repeats until the sound is stopped.
                case 0:
                case 3:
                    sounds[soundId].play( 0 );
                    break;
                default:
                    sounds[soundId].play( 1 );
                    break;
            }
        }
    }
    
    //停止所有声音
    public final static void stopSounds()
    {
        for (int i = 0; i < sounds.length; ++i )
        {
            sounds[i].stop();
        }
    }
    
    //震动手机
    public final static void vibrate(int frequency, int duration)
    {
        // Vibration is skipped when vibeOn is false. Any exception from the device call is
        // ignored, so a device without vibration support just does nothing.
        if( GameCanvas.vibeOn )
        {
            try
            {
                DeviceControl.startVibra( frequency, duration );
            }
            catch( Exception e ) {  }
        }
    }

}
