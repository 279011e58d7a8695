// Stand-in for the AndroidPdfViewer library's PDFView, a PDF renderer that no registry serves here.
// It draws nothing: load() reads the document, so the screen's calls run.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
	}

	public Configurator fromUri(Uri uri) {
		return new Configurator(uri, null);
	}

	public Configurator fromStream(InputStream stream) {
		return new Configurator(null, stream);
	}

	public class Configurator {
		private final Uri uri;
		private final InputStream stream;

		Configurator(Uri uri, InputStream stream) {
			this.uri = uri;
			this.stream = stream;
		}

		public Configurator defaultPage(int page) {
			return this;
		}

		public Configurator enableAnnotationRendering(boolean annotationRendering) {
			return this;
		}

		public Configurator spacing(int spacing) {
			return this;
		}

		public void load() {
			try (InputStream in = stream != null ? stream : getContext().getContentResolver().openInputStream(uri)) {
				byte[] buffer = new byte[8192];
				while (in.read(buffer) > 0) {
				}
			} catch (IOException e) {
				// an unreadable document shows nothing
			}
			invalidate();
		}
	}
}
