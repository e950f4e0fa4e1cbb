package cc.dormerex.senguocashier.v2.service;

import dagger.MembersInjector;

import javax.annotation.Generated;
import javax.inject.Provider;

import okhttp3.OkHttpClient;

@Generated(
  value = "dagger.internal.codegen.ComponentProcessor",
  comments = "https://google.github.io/dagger"
)
@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class WeighingOrderPollingService_MembersInjector
    implements MembersInjector<WeighingOrderPollingService> {
  private final Provider<OkHttpClient> clientProvider;

  public WeighingOrderPollingService_MembersInjector(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<WeighingOrderPollingService> create(
      Provider<OkHttpClient> clientProvider) {
    return new WeighingOrderPollingService_MembersInjector(clientProvider);
  }

  @Override
  public void injectMembers(WeighingOrderPollingService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.client = clientProvider.get();
  }

  public static void injectClient(
      WeighingOrderPollingService instance, Provider<OkHttpClient> clientProvider) {
    instance.client = clientProvider.get();
  }
}
