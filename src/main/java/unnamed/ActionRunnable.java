/*
 * Runs one of two jobs chosen by kind. Kind 1 forwards value as an action to a MediaSessionHandler
 * on the calling thread. Any other kind treats value as an image address: it downloads and decodes
 * the image off the main thread, shrinks it, then posts it to the service's handler. That hand-off
 * is guarded so that only the cover matching the service's current capaUrl is published.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.jalrolia.musica.ServicoMusica;

/**
 * kind 1: hands the action `value` to a MediaSessionHandler (main thread).
 * kind 2: downloads the cover at `value` for a ServicoMusica (its own thread).
 */
public final class ActionRunnable implements Runnable {
    public final Object target;
    public final String value;
    public final int kind;

    public ActionRunnable(Object target, String value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            ((MediaSessionHandler) target).dispatch(value);
            return;
        }
        ServicoMusica service = (ServicoMusica) target;
        Bitmap capa;
        // HttpCall.execute does not throw for an error status, so an error page reaches
        // decodeStream too. Since that decodes to null, it ends in the warning below. The response
        // is closed either way.
        try (Response response = new HttpCall(service.downloader, new RequestBuilder().setUrl(value).build()).execute()) {
            capa = BitmapFactory.decodeStream(response.body.source().inputStream());
        } catch (Exception e) {
            capa = null;
        }
        // A failed download or an image that does not decode leaves no cover.
        if (capa == null) {
            Logger.warn("Capa não carregada: " + value);
            return;
        }
        // Fits the larger side into maxBitmapSize, keeping the aspect ratio.
        int max = SessionHolder.maxBitmapSize;
        if (capa.getWidth() > max || capa.getHeight() > max) {
            // The smaller ratio wins so both sides fit: a 1000×500 image with max 512 gives
            // min(0.512, 1.024) = 0.512, so 512×256.
            float escala = Math.min((float) max / capa.getWidth(), (float) max / capa.getHeight());
            // Math.max(1, …) keeps very thin images valid: 2000×2 with max 512 scales the height
            // to 0.512, truncated to 0 and raised to 1.
            capa = Bitmap.createScaledBitmap(capa, Math.max(1, (int) (capa.getWidth() * escala)),
                    Math.max(1, (int) (capa.getHeight() * escala)), true);
        }
        Bitmap pronta = capa;
        service.handler.post(() -> {
            // A newer track may have changed the cover meanwhile, or the service may have stopped:
            // this image is then dropped.
            if (ServicoMusica.running && value.equals(service.capaUrl)) {
                service.albumArt = pronta;
                service.capaUrlImagem = value;
                service.publishState();
            }
        });
    }
}
