package com.selreno.soundeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GridActivity
 * Activity reponsável pela grade e botoes
 */
public class GridActivity extends Activity {
    private MediaPlayer m_player;
    private Button      m_contextMenuCaller;
    private GridView    m_grid;

    @Override
    /**
     * Evento de exibição
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid);
        // Placeholder player so that onPause and play can call isPlaying before any clip has
        // played.
        m_player = new MediaPlayer();

        //Recebe o parâmetro referente a aba atual.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry a "tabindex" extra; it selects which Soundboard fills
        // the grid.
        int tabindex = extras.getInt("tabindex");
        m_grid = (GridView) findViewById(R.id.grid);

        //Realiza a chamada do adapter, sendo na verdade o construtor
        Soundboard soundboard = new Soundboard(tabindex);
        m_grid.setAdapter(new ClipAdapter(this, soundboard));
    }

    @Override
    /**
     * Evento de Pause
     */
    protected void onPause() {
        super.onPause();

        //Para a musica corrente se existir alguma
        if (m_player.isPlaying()) {
            // Playback stops when the activity leaves the foreground; the player is released when
            // the activity is destroyed.
            m_player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_player != null) {
            m_player.release();
        }
    }

    /**
     * play
     * Responsável por interromper a musica atual e iniciar uma nova
     */
    public void play(int resourceId) {
        //Interrompe a musica corrente e limpa o player atual
        if (m_player.isPlaying()) {
            m_player.stop();
        }
        // The old player is released whether it still plays or has finished.
        m_player.release();

        //Inicializando
        m_player = MediaPlayer.create(this, resourceId);

        //Caso o player tenha sido criado a musica será executada
        if (m_player != null) 
        {
            m_player.start();
        }
    }

    /**
     * Cria o menu de contexto
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        //Certifica-se de que foi acionado por um botão
        if (v.getClass() == Button.class) {
            m_contextMenuCaller = (Button) v;
            MenuInflater inflater = getMenuInflater();
            menu.setHeaderTitle("Select Function");
            inflater.inflate(R.menu.popup, menu);
        }
    }

    /**
     * Responsável por captura o evento de clique, no caso, sendo realizado 
     * em um item do menu de contexto.
     * Realiza a partir do item clicado a chamada do método que realiza o seu uso.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case R.id.menu_ringtone:
            // m_contextMenuCaller was stored in onCreateContextMenu just before this menu was
            // shown.
            setRingtone((Clip) m_contextMenuCaller.getTag(), RingtoneManager.TYPE_RINGTONE);
            result = true;
            break;

        case R.id.menu_notification:
            setRingtone((Clip) m_contextMenuCaller.getTag(), RingtoneManager.TYPE_NOTIFICATION);
            result = true;
            break;

        case R.id.menu_alarm:
            setRingtone((Clip) m_contextMenuCaller.getTag(), RingtoneManager.TYPE_ALARM);
            result = true;
            break;

        default:
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * showMessage
     * Exibe uma mensagem básica de alerta
     */
    private void showMessage(String text) {
        new AlertDialog.Builder(this).setMessage(text).show();
    }

    /**
     * setRingtone
     * Realiza a configuração da musica para o tipo de item selecionado em seu uso.
     */
    private boolean setRingtone(Clip clip, int type) {
        File file;

        /***
         * Bloco resonsável por captura o conteúdo do audio para dentro do
         * cartão de memória no caminho: /mnt/sdcard/media/audio/ringtones/
         * Copiando byte a byte.**/
        try (InputStream is = getBaseContext().getResources().openRawResource(clip.getResourceId())) {
            // Target is <external storage>/media/audio/ringtones/<title>.mp3; a clip with the same
            // title overwrites the earlier copy.
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/audio/ringtones/", String.format("%s.mp3", clip.getTitle()));

            File directory = file.getParentFile();
            Log.w("dir", directory.getAbsolutePath());

            if (!directory.exists()) {
                directory.mkdirs();
            }

            try (OutputStream os = new FileOutputStream(file)) {
                // Copies in 1 KB chunks; only len bytes are written, so the last partial chunk is
                // not padded.
                byte buffer[] = new byte[1024];
                int len = is.read(buffer);

                while (len != -1) {
                    os.write(buffer,0,len);
                    len = is.read(buffer);
                }
            }
    } catch (Exception ex) {
        // Any failure while copying stops here with false, both streams closed, and MediaStore is
        // left untouched.
        Log.w("error", ex.getMessage());
        showMessage("Could not write to the memory card!");
        return false;
    }

    /**
     * Após ter feito a copia do arquivo, através dos dados devolvidos pelo arquivo
     * copiado é efeituada a configuração da tag que definirá o seu uso.
     */

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        String[] projection = new String[5];
        projection[0] = MediaStore.MediaColumns.DATA;
        projection[1] = MediaStore.Audio.Media.IS_RINGTONE;
        projection[2] = MediaStore.Audio.Media.IS_ALARM;
        projection[3] = MediaStore.Audio.Media.IS_MUSIC;
        projection[4] = MediaStore.Audio.Media.IS_NOTIFICATION;

        // Looks up any existing MediaStore row for this exact path so its current flags can be
        // kept.
        Cursor mSCur = getContentResolver().query(uri, projection, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() }, null);
        String text_isRingtone = null;
        String text_isAlarm = null;
        String text_isNotification = null;
        String text_isMusic = null;

        // iterating through the cursor
        while (mSCur.moveToNext()) {
            text_isRingtone = mSCur.getString(mSCur.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
            text_isAlarm = mSCur.getString(mSCur.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
            text_isNotification = mSCur.getString(mSCur.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
            text_isMusic = mSCur.getString(mSCur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
        }
        mSCur.close();

        boolean isRingtone = false, isNotification = false, isAlarm = false, isMusic = false;
        //Comparações com valor do campo que definirá se audio pode ser usado ou não.
        if (text_isRingtone != null && text_isRingtone.equals("1")) {
            isRingtone = true;
        }
        if (text_isAlarm != null && text_isAlarm.equals("1")) {
            isAlarm = true;
        }
        if (text_isNotification != null && text_isNotification.equals("1")) {
            isNotification = true;
        }
        if (text_isMusic != null && text_isMusic.equals("1")) {
            isMusic = true;
        }

        //Atribuindo qual foi o tipo selecionado (toque, notificação ou alarme)
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            isRingtone = true;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            isNotification = true;
            break;

        case RingtoneManager.TYPE_ALARM:
            isAlarm = true;
            break;
        }

    /**
     * Remove o registro existente do audio no ContentResolver e insere um novo
     * com os campos que configuram a sua utilização, definindo-o como padrão
     * para o tipo selecionado.
     * Caso ocorra algum erro, o campo 'success' se torna false e é exibida
     * para o usuário uma mensagem de falha.
     */
    boolean success = true;
    

        try {
            ContentValues newValues = new ContentValues();
            newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            newValues.put(MediaStore.MediaColumns.TITLE, clip.getTitle());
            newValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            newValues.put(MediaStore.Audio.Media.ARTIST, "SoundBoard");
            newValues.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
            newValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
            newValues.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
            newValues.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);

            // The old row is deleted before the insert so the path keeps exactly one row carrying
            // the merged flags.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() });

            Uri newUri = getContentResolver().insert(uri, newValues);
            // The newly inserted row becomes the system default for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        } catch (Exception ex) {
            Log.w("error", ex.getMessage());
            showMessage("Unable to set audio");
            success = false;
        }

        return success;
    }
}
