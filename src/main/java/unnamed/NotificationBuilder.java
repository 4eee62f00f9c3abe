/*
 * A mutable bag of notification fields that ServicoMusica fills. Nothing here builds or validates
 * anything, so every field stays null, false or zero until it is set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

import br.com.jalrolia.musica.ServicoMusica;

/**
 * What ServicoMusica gathers for its notification before copying it onto the platform builder.
 */
public final class NotificationBuilder {
    public ServicoMusica context;
    public String channelId;
    public Notification notification;
    public CharSequence title;
    public CharSequence text;
    public PendingIntent contentIntent;
    public IconCompat largeIcon;
    /**
     * The lists are raw, so their element types are not checked at compile time.
     */
    public ArrayList actions;
    public ArrayList invisibleActions;
    public ArrayList people;
    public ArrayList personList;
    public boolean showWhen;
    public int visibility;
    public String category;
    public Bundle extras;
    public boolean allowSystemGeneratedContextualActions;
    // The media style: second the compact-view indices, third the session token.
    public SessionHolder style;

    /**
     * Plain assignment: a later call replaces the earlier style, and null clears it.
     */
    public final void setStyle(SessionHolder style) {
        this.style = style;
    }
}
