package org.d32.sag

import android.app.Application
import android.os.Build
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import org.d32.sag.di.AppContainer

/**
 * 의존성 컨테이너를 소유하는 [Application].
 *
 * GIF 애니메이션을 위해 API 레벨에 맞는 GIF 디코더를 직접 등록한 로더를 제공한다.
 *   - API 28+ → ImageDecoderDecoder.Factory (네이티브 애니메이션 디코더)
 *   - 그 외 → GifDecoder.Factory (구형 GIF 디코더)
 */
class SagApp : Application(), ImageLoaderFactory {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Registers this app as Coil's factory, so every default Coil request uses the GIF-capable
        // loader built below.
        Coil.setImageLoader(this)
    }

    override fun newImageLoader(): ImageLoader {
        val componentRegistry = ComponentRegistry.Builder().apply {
            // The platform ImageDecoder exists only from API 28 (P), so older devices need
            // GifDecoder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                add(ImageDecoderDecoder.Factory())
            } else {
                add(GifDecoder.Factory())
            }
        }.build()

        return ImageLoader.Builder(this)
            .components(componentRegistry)
            // 응답의 Cache-Control 헤더를 무시하고 캐시한다.
            .respectCacheHeaders(false)
            .build()
    }
}
