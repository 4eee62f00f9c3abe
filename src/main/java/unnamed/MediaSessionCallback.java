/*
 * Maps four transport callbacks to fixed action words, so every one of these session calls ends in
 * the service's handleControl.
 */
package unnamed;

import br.com.jalrolia.musica.ServicoMusica;

/**
 * The service's session callback: pause, play, next and previous become its control actions.
 */
public final class MediaSessionCallback extends MediaKeyHandler {
    public final ServicoMusica service;

    public MediaSessionCallback(ServicoMusica service) {
        this.service = service;
    }

    @Override
    public void onPause() {
        service.handleControl("pause");
    }

    @Override
    public void onPlay() {
        service.handleControl("play");
    }

    @Override
    public void onSkipToNext() {
        // These are the same four words MediaSessionHandler.dispatch lists, so they can reach the
        // page unchanged.
        service.handleControl("proxima");
    }

    @Override
    public void onSkipToPrevious() {
        service.handleControl("anterior");
    }
}
