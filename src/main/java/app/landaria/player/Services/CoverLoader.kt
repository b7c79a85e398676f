/*
 * Fetches a track's cover through the Fresco image pipeline and hands the result to callback
 * together with the track, index and count. A successful decode also passes the cover string and
 * PlayingService.colorsFor(bmp). An empty cover or a failed fetch passes null for the bitmap,
 * cover and colors. The new data source is stored in dataSourceRef before anything subscribes, so
 * code holding the same Ref sees the latest fetch. When bitmapTransform is given, it receives that
 * source before the subscriber is attached.
 */
package app.landaria.player.Services

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils

import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.Utils.ColorUtils
import app.landaria.player.Utils.ResourceHelper

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class CoverLoader<T>(
  private val callback:
  (
    AbsAudio, Int, Int, Bitmap?,
    String?, ColorUtils.ColorPair?
  ) -> Unit,

  private val track: AbsAudio,
  private val index: Int,
  private val count: Int,
  private val dataSourceRef: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>,

  private val bitmapTransform:
    ((
      DataSource<CloseableReference<CloseableImage>>
    ) -> Unit)?
) : Consumer<String?> {

  override fun accept(cover: String?) {
    when {
      // isEmpty is true for both null and an empty string, so neither one starts a fetch.
      TextUtils.isEmpty(cover) ->
        callback(
          track, index, count, null, null, null
        )
      else -> {
        val newCover = Uri.parse(cover)

        val infoRequest = ImageRequestBuilder
          .newBuilderWithSource(newCover)
          .setResizeOptions(ResizeOptions.forSquareSize(ResourceHelper.coverSize()))
          .build()

        dataSourceRef.element =
          Fresco
            .getImagePipeline()
            .fetchDecodedImage(
              infoRequest, null
            )

        bitmapTransform?.invoke(
          dataSourceRef.element!!
        )

        dataSourceRef.element!!
          .subscribe(object :
            BaseBitmapDataSubscriber() {
            // Both the result and failure callbacks run on AsyncTask.THREAD_POOL_EXECUTOR, not on
            // the main thread, so callback is invoked from a pool thread.
            override fun onNewResultImpl(bmp: Bitmap?) {
              callback(
                track, index, count, bmp, cover,
                PlayingService
                  .colorsFor(bmp)
              )
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
              callback(
                track, index, count, null, null, null
              )
            }
          }, AsyncTask.THREAD_POOL_EXECUTOR)
      }
    }
  }
}
