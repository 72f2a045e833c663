/*
 * Hands the completer, together with the stored request, to one of two static RequestWithCallback
 * methods chosen by kind, and returns that method's result as the resolver's result.
 */
package unnamed;

import androidx.camera.core.imagecapture.RequestWithCallback;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * {@link CallbackToFutureAdapter.Resolver} that passes the completer to one of
 * RequestWithCallback's static methods, chosen by kind.
 */
public final class RequestCompleterResolver implements CallbackToFutureAdapter.Resolver {
  public final byte kind;

  public final RequestWithCallback request;

  public RequestCompleterResolver(RequestWithCallback request, byte kind) {
    this.kind = kind;
    this.request = request;
  }

  /** {@inheritDoc} */
  @Override
  public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
    // Only 0 is singled out; every other byte value, negative ones included, takes the default
    // branch.
    switch (this.kind) {
      case 0:
        return RequestWithCallback.a(this.request,
                completer);
      default:
        return RequestWithCallback.b(this.request,
                completer);
    }
  }
}
