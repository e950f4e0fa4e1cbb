/*
 * Dagger component that hands out the application and the OkHttpClient that AppModule provides,
 * both scoped as singletons to one component instance.
 */
package cc.dormerex.senguocashier.v2.global.injection;

import cc.dormerex.senguocashier.v2.global.Application;

import javax.inject.Singleton;

import dagger.Component;

import okhttp3.OkHttpClient;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent extends Graph {

    Application application();

    OkHttpClient okHttpClient();

    final class Initializer {
        private Initializer() {
        }

        /**
         * Each call builds a new component, so each component holds its own singleton client.
         */
        public static AppComponent init(Application application) {
            return DaggerAppComponent.builder()
                    .appModule(new AppModule(application))
                    .build();
        }
    }
}
