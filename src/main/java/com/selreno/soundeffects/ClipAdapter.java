package com.selreno.soundeffects;

import android.graphics.LightingColorFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

/**
 * Adapter para a grade de botões
 */
public class ClipAdapter extends BaseAdapter {
    private GridActivity m_context;
    private Soundboard   m_soundboard;

    /**
     * ClipAdapter
     * @param GridActivity c     Activity
     * @param Soundboard   s Aba atual
     */
    public ClipAdapter(GridActivity c, Soundboard s) {

        super();
        m_context = c;
        m_soundboard = s;
    }

    /**
     * Quantidade de músicas da aba
     * @return int
     */
    public int getCount() {
        return m_soundboard.getSize();
    }

    /**
     * Música na posição informada
     * @param int position
     * @return Object
     */
    public Object getItem(int position) {
        return m_soundboard.get(position);
    }

    /**
     * Sem utilização, sempre 0
     * @param position
     * @return
     */
    public long getItemId(int position) {
        // Items have no stable id; nothing here reads it.
        return 0;
    }

    /**
     * Método responsável pelo botão apresentado em cada posição da grade
     * @param int position Posição chamante
     * @param View convertView A view que será retornada
     * @param ViewGroup parent
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when no clip is found, so the grid receives null for that position.
        View view = null;

        try {
            //Pega a musica que estará na respectiva posição da grade
            final Clip clip = m_soundboard.get(position);

            if (clip != null) {
                // A new Button is built on every call; convertView is never reused.
                Button button = new Button(m_context);

                button.setHeight(24);
                button.setText(clip.getTitle());
                // Registers the button so a long press opens the ringtone/notification/alarm menu
                // in GridActivity.
                m_context.registerForContextMenu(button);
                // GridActivity.onContextItemSelected reads this tag back as the Clip, so the tag
                // must stay a Clip.
                button.setTag(clip);
                // Multiplies the background by the same colour it adds, tinting every button the
                // same orange.
                button.getBackground().setColorFilter(new LightingColorFilter(0xFFFF6600, 0xFFFF6600));

                //Define o listener. Este está dentro do Adapter por conta do escopo da variávei clip.
                button.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // The clip captured here is the one for this position, not whatever the
                        // grid shows later.
                        m_context.play(clip.getResourceId());
                    }
                });

                view = button;
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is logged and the cell is left empty instead of throwing.
            Log.e(this.getClass().getCanonicalName(), "No audio at position " + position);
        }

        return view;
    }
}
