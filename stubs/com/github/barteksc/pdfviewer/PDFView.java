// Stand-in for the AndroidPdfViewer library's PDFView, a PDF renderer that no registry serves here.
// It draws nothing: load() reads the document and counts its pages, so the screen's calls run.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	private int pageCount;

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
	}

	public Configurator fromUri(Uri uri) {
		return new Configurator(uri, null);
	}

	public Configurator fromStream(InputStream stream) {
		return new Configurator(null, stream);
	}

	public int getPageCount() {
		return pageCount;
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
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(bytes.toString("ISO-8859-1"));
				pageCount = 0;
				while (pages.find()) {
					pageCount++;
				}
			} catch (IOException e) {
				pageCount = 0;
			}
			invalidate();
		}
	}
}
