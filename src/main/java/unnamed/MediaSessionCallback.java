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
    public void onSingleTap() {
        service.handleControl("pause");
    }

    @Override
    public void onDoubleTap() {
        service.handleControl("play");
    }

    @Override
    public void onLongPress() {
        service.handleControl("proxima");
    }

    @Override
    public void onRewind() {
        service.handleControl("anterior");
    }
}
