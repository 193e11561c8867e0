package com.selreno.soundeffects;

/**
 * Clip
 * Representa uma música dentro do aplicativo
 */
public class Clip {
    /**
     * Display title; it is also used as the file name when the clip is copied out as a ringtone.
     */
    private String m_title;
    /**
     * Raw resource id, passed to MediaPlayer.create and openRawResource.
     */
    private int m_resourceId;

    /**
     * Clip
     * @param String title     Nome que será exibido como título
     * @param int    resourceId Identificador do arquivo de audio
     */
    public Clip(String title, int resourceId) {
        super();
        m_title = title;
        m_resourceId = resourceId;
    }

    /**
     * Id do recurso no qual o arquivo está armazenado
     * @return int
     */
    public int getResourceId() {
        return m_resourceId;
    }

    /**
     * Titulo
     * @return String
     */
    public String getTitle() {
        return m_title;
    }
}
