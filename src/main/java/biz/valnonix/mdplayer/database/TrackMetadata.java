/*
 * Reads audio tags from a media file through Android's MediaMetadataRetriever and turns them into
 * a TrackMetadata value that can be written to the database as ContentValues. The static factories
 * open a retriever on a file path or content Uri and hand it to buildTrackMetadata. That method
 * accepts only MIME types listed in the format table, feeds each raw tag string through a Builder
 * setter that normalizes it, releases the retriever and then builds the object. Building reads
 * size and modification time from the file itself and, when the cp1251 preference is on, passes
 * the text tags through Cp1251Workaround. Each call creates and releases its own retriever, and
 * the two static tables are filled once at class load and only read afterwards.
 */
package biz.valnonix.mdplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.Cp1251Workaround;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable once built, since its fields are private and set only by Builder.build; the getters
 * and getContentValues just read them back.
 */
public class TrackMetadata {

	private static final String TAG = TrackMetadata.class.getSimpleName();

	/**
	 * Maps a MIME type reported by the retriever to the short format name that ends up in the
	 * codec column; several spellings of one format share a name, for example "audio/x-mpeg-3" and
	 * "audio/mpeg" both give "mp3". Lookups are exact and case-sensitive, so a type absent here
	 * makes buildTrackMetadata reject the track.
	 */
	private static final Map<String, String> mAudioFormatsByMimeType = new HashMap<String, String>();
	
	static {
		
		mAudioFormatsByMimeType.put("audio/aac", "aac");
		mAudioFormatsByMimeType.put("audio/aac-adts", "aac");
		mAudioFormatsByMimeType.put("audio/aacp", "aac");
		mAudioFormatsByMimeType.put("audio/ffmpeg", "aac");
		
		mAudioFormatsByMimeType.put("audio/mpeg", "mp3");
		mAudioFormatsByMimeType.put("audio/mpeg3", "mp3");
		mAudioFormatsByMimeType.put("audio/x-mpeg", "mp3");
		mAudioFormatsByMimeType.put("audio/x-mpeg-3", "mp3");
		
		mAudioFormatsByMimeType.put("audio/m4a", "m4a");
		mAudioFormatsByMimeType.put("audio/mp4", "m4a");		
		
		mAudioFormatsByMimeType.put("audio/wav", "wav");
		mAudioFormatsByMimeType.put("audio/x-wav", "wav");
		
		mAudioFormatsByMimeType.put("audio/ogg", "ogg");
		mAudioFormatsByMimeType.put("application/ogg", "ogg");

		mAudioFormatsByMimeType.put("audio/flac", "flac");
		mAudioFormatsByMimeType.put("audio/x-flac", "flac");
		mAudioFormatsByMimeType.put("application/flac", "flac");
		mAudioFormatsByMimeType.put("application/x-flac", "flac");
		
	}

	/**
	 * Returns null instead of throwing when the path cannot be opened or read; on success the
	 * retriever is released inside buildTrackMetadata, so the catch only releases it on the
	 * failure path.
	 */
	public static TrackMetadata getTrackMetadata(final File file, final long addedTimestamp) {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getPath());
			return buildTrackMetadata(retriever, file, addedTimestamp);
		} catch (final Exception e1) {
			// Release is wrapped in its own try so that a second failure while cleaning up cannot
			// escape and replace the null result.
			if (retriever != null) { try { retriever.release(); } catch (Exception ignored) {} }
			Log.w(TAG, "Retrieving track metadata failed: " + file.getPath());
			return null;
		}
	}

	/**
	 * Chooses the data source by Uri scheme: any scheme containing "content" is opened through the
	 * Context and resolver, anything else falls back to the file path. The file argument is still
	 * required in both cases, because the builder takes its name, folder, size and modification
	 * time from it and the failure log prints its path.
	 */
	public static TrackMetadata getTrackMetadataForContent(final Context context, final Uri uri, final File file, final long addedTimestamp) {
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			// A Uri without a scheme makes getScheme return null, so this call throws and the
			// method ends in the catch, returning null.
			if (uri.getScheme().contains("content")) {
				retriever.setDataSource(context, uri);		
			} else {
				retriever.setDataSource(file.getPath());
			}
			
			return buildTrackMetadata(retriever, file, addedTimestamp);
		} catch (final Exception e1) {
			if (retriever != null) { try { retriever.release(); } catch (Exception ignored) {} }
			Log.w(TAG, "Retrieving track metadata failed: " + file.getPath());
			return null;
		}
	}

	/**
	 * Shared tail of both factories; it takes ownership of the retriever and releases it on both
	 * branches before returning. Returns null, with an error log, when the MIME type is missing or
	 * not a key of the format table.
	 */
	private static TrackMetadata buildTrackMetadata(MediaMetadataRetriever retriever, final File file,
			final long addedTimestamp) {
		String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		if (mimeType != null && mAudioFormatsByMimeType.containsKey(mimeType)) {
			Builder builder = new Builder(file, addedTimestamp);

			// Setter order does not matter, since no setter reads a value another one stored; each
			// converts a raw, possibly null string into a normalized field, and getEmbeddedPicture
			// is only checked for presence, not kept.
			builder.setMimeType(mimeType)
			       .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
			       .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
			       .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
			       .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
			       .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
			       .setComposer(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER))
			       .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
			       .setBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
			       .setTrackNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER))
			       .setHasArtwork(retriever.getEmbeddedPicture());
			
			// The retriever is released before build because build reads only the builder's fields
			// and the File, never the retriever.
			try { retriever.release(); } catch (Exception ignored) {}

			return builder.build();
		} else {
			try { retriever.release(); } catch (Exception ignored) {}
			Logger.e(TAG, "Track " + file.getPath() + " have supported extension but unsupported mimetype: " + mimeType);
		}
		return null;
	}

	/**
	 * Opens its own retriever just to fetch the embedded picture bytes; returns null both when the
	 * file has no picture and when reading fails.
	 */
	public static byte[] getArtwork(final File file) {		
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getPath());
			final byte[] embeddedPicture = retriever.getEmbeddedPicture();
				
			// Called directly rather than in a try, so a failure here lands in the catch, which
			// releases again and returns null even though the picture was read.
			retriever.release();
			
			return embeddedPicture;
		} catch (final Exception e1) {
			if (retriever != null) { try { retriever.release(); } catch (Exception ignored) {} }
			Log.w(TAG, "Retrieving track artwork failed: " + file.getPath());
			return null;
		}
	}
	
	/**
	 * Column names here must match the track table; has_artwork goes in as the stored 1 or 0, and
	 * codec as the short format name from the table, not the MIME type.
	 */
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put("file_folder_path", fileFolderPath);
		values.put("file_name", fileName);
		values.put("file_size", fileSize);
		values.put("last_modified", lastModified);
		values.put("added_timestamp", addedTimestamp);
		values.put("duration", duration);
		values.put("title", title);
		values.put("artist", artist);
		values.put("composer", composer);
		values.put("album", album);
		values.put("genre", genre);
		values.put("year", year);
		values.put("bit_rate", bitRate);
		values.put("track_number", trackNumber);
		values.put("has_artwork", hasArtwork);
		values.put("codec", codec);		
		return values;
	}
	
	private String fileFolderPath;
	private String fileName;
	private long lastModified;
	private long addedTimestamp;
	private long fileSize; 
	private long duration;
	private String title;
	private String artist;
	private String composer;
	private String album;
	private String genre;
	/**
	 * Kept as text so a missing year can hold the localized "unknown" label instead of a number.
	 */
	private String year;
	private int bitRate;
	/**
	 * Holds 1 when an embedded picture was found and 0 otherwise, matching the integer column;
	 * getHasArtwork turns it back into a boolean.
	 */
	private int hasArtwork;
	/**
	 * Holds the short format name such as "flac", produced by Builder.setMimeType.
	 */
	private String codec;
	private int trackNumber;

	public String getFileFolderPath() { return fileFolderPath; }
	public String getFileName() { return fileName; }	
	public long getDuration() { return duration; }
	public long getFileSize() { return fileSize; }	
	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getGenre() { return genre; }
	public String getComposer() { return composer; }
	public String getCodec() { return codec; }	
	public int getTrackNumber() { return trackNumber; }	
	public String getYear() { return year; }
	public int getBitRate() { return bitRate; }	
	public boolean getHasArtwork() { return (hasArtwork == 1); }	

	/**
	 * Collects raw tag strings and normalizes each in its setter, replacing empty or unparsable
	 * input with 0 or a localized placeholder. Fields never set keep Java defaults (null or 0) and
	 * are copied into the result as such by build.
	 */
	public static class Builder {

		final File mediaFile;		
		final long addedTimestamp;
		long duration;		
		String title;
		String artist;
		String composer;
		String album;
		String genre;
		String year;
		int bitRate;
		int hasArtwork;
		String mimeType;
		int trackNumber;

		public Builder(final File mediaFile, final long addedTimestamp) {			
			this.mediaFile = mediaFile;
			this.addedTimestamp = addedTimestamp;
		}

		/**
		 * Duration arrives as a decimal string in milliseconds; null or empty gives 0, and text
		 * that is not a valid long, such as "12.5", is caught, logged and also gives 0.
		 */
		public Builder setDuration(final String duration) {
			try {
				this.duration = !TextUtils.isEmpty(duration) ? Long.valueOf(duration) : 0;
			} catch (Exception e) {
				this.duration = 0;
				Log.w(TAG, e);
			}
			return this;
		}

		/**
		 * A year made only of whitespace counts as missing, so "  " becomes the unknown label
		 * while " 1999 " is stored as "1999".
		 */
		public Builder setYear(final String year) {
			if (TextUtils.isEmpty(year) || TextUtils.isEmpty(year.trim())) {
				this.year = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else {
				this.year = year.trim();
			}
			return this;
		}

		/**
		 * Same parsing rule as setDuration but into an int, so a value beyond Integer range throws
		 * NumberFormatException and is stored as 0.
		 */
		public Builder setBitrate(final String bitRate) {
			try {
				this.bitRate = !TextUtils.isEmpty(bitRate) ? Integer.valueOf(bitRate) : 0;
			} catch (Exception e) {
				this.bitRate = 0;
				Log.w(TAG, e);
			}
			return this;
		}

		/**
		 * A blank title falls back to the file name passed through trimFilenameExtension; only if
		 * that comes out empty is the localized unknown-track label used. It reads mediaFile,
		 * which the constructor always sets.
		 */
		public Builder setTitle(final String title) {
			if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) {
				this.title = MiscUtils.trimFilenameExtension(mediaFile.getName());
				if (this.title.isEmpty()) {
					this.title = MDPlayerApplication.getInstance().getString(R.string.unknown_track_name);
				}
			} else {
				this.title = title.trim();
			}
			return this;
		}

		public Builder setArtist(final String artist) {
			if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(artist.trim())) {
				this.artist = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else {
				this.artist = artist.trim();
			}
			return this;
		}

		public Builder setAlbum(final String album) {
			if (TextUtils.isEmpty(album) || TextUtils.isEmpty(album.trim())) {
				this.album = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else {
				this.album = album.trim();
			}
			return this;
		}

		public Builder setComposer(final String composer) {
			if (TextUtils.isEmpty(composer) || TextUtils.isEmpty(composer.trim())) {
				this.composer = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else {
				this.composer = composer.trim();
			}
			return this;
		}

		/**
		 * A non-empty MIME type is replaced by its short name from the format table, so a type
		 * that is not a key yields null; buildTrackMetadata only calls this with types already
		 * checked against the table.
		 */
		public Builder setMimeType(final String mimeType) {
			if (TextUtils.isEmpty(mimeType)) {
				this.mimeType = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else {
				this.mimeType = mAudioFormatsByMimeType.get(mimeType);
			}
			return this;
		}

		public Builder setHasArtwork(final byte[] embeddedPicture) {
			this.hasArtwork = embeddedPicture != null ? 1 : 0;
			return this;
		}
		
		/**
		 * Accepts "N" or "N/M" and keeps N, for example "2/14" takes the text before the slash,
		 * "2", and stores 2; "07" stores 7. Anything else, such as "A1" or " 2", matches neither
		 * pattern and leaves 0, and a number too large for an int is caught and also gives 0.
		 */
		public Builder setTrackNumber(final String trackNumber) {
			try {

				// "2/14"
				// "2"
				this.trackNumber = 0;

				if (TextUtils.isEmpty(trackNumber)) {
					this.trackNumber = 0;
				} else if (trackNumber.matches("(\\d+/\\d+)")){
					this.trackNumber = Integer.valueOf(trackNumber.substring(0, trackNumber.indexOf("/")).replaceAll("\\D+",""));
				} else if (trackNumber.matches("(\\d+)")){
					this.trackNumber = Integer.valueOf(trackNumber.replaceAll("\\D+",""));
				}

			} catch (Exception e) {
				this.trackNumber = 0;
				Log.w(TAG, e);
			}
			return this;
		}

		/**
		 * Numeric genre codes are resolved through the genre table: "17" and "(17)" both become
		 * "Rock", while a code with no entry, such as "(200)", becomes the unknown label.
		 */
		public Builder setGenre(final String genre) {

			if (TextUtils.isEmpty(genre) || TextUtils.isEmpty(genre.trim())) {
				this.genre = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
			} else if (genre.matches("(\\(\\d+\\))") || genre.matches("(\\d+)")) {
				final int genreNum = Integer.valueOf(genre.replaceAll("\\D+",""));
				this.genre = mIdV1GenreTags.get(genreNum);
				if (this.genre == null) {
					this.genre = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
				}
			} else if (genre.matches("(\\(\\d+\\))\\D+")) {				
				final String g = genre.trim();
				final int genreNum = Integer.valueOf(g.replaceAll("\\D+",""));
				this.genre = mIdV1GenreTags.get(genreNum);
				if (this.genre != null) {
					if (!("("+genreNum+")"+this.genre).equals(g)) {
						this.genre = g;
					}					
				} else {
					this.genre = MDPlayerApplication.getInstance().getString(R.string.system_unknown);
				}
			} else {
				this.genre = genre.trim();
			}
			return this;			
		}

		/**
		 * File facts are read here rather than in the constructor, so they reflect the file when
		 * build runs; for a missing file, File.length and lastModified return 0. The preference is
		 * read once per build.
		 */
		public TrackMetadata build() {
			final boolean cp1251PatchEnabled = MDPlayerPreferences.getCp1251PatchEnabled();
			final TrackMetadata trackMetadata = new TrackMetadata();
			trackMetadata.fileFolderPath = mediaFile.getParent();
			trackMetadata.fileName = mediaFile.getName();
			trackMetadata.lastModified = mediaFile.lastModified();
			trackMetadata.addedTimestamp = addedTimestamp;
			trackMetadata.fileSize = mediaFile.length();			
			trackMetadata.duration = duration;						
			// Only the five free-text tags go through the cp1251 conversion; year, codec and
			// numbers are copied unchanged.
			trackMetadata.title = cp1251PatchEnabled ? Cp1251Workaround.fixText(title) : title;
			trackMetadata.artist = cp1251PatchEnabled ? Cp1251Workaround.fixText(artist) : artist;
			trackMetadata.album = cp1251PatchEnabled ? Cp1251Workaround.fixText(album) : album;
			trackMetadata.genre = cp1251PatchEnabled ? Cp1251Workaround.fixText(genre) : genre;
			trackMetadata.composer = cp1251PatchEnabled ? Cp1251Workaround.fixText(composer) : composer;			
			trackMetadata.codec = mimeType;
			trackMetadata.trackNumber = trackNumber;
			trackMetadata.year = year;
			trackMetadata.bitRate = bitRate;
			trackMetadata.hasArtwork = hasArtwork;

			return trackMetadata;
		}
	}


	/**
	 * Maps numeric genre codes 0 through 191 to names for setGenre; get returns null for any other
	 * code, which setGenre turns into the unknown label. Keys are appended in ascending order,
	 * which lets SparseArray.append add each one at the end without searching. The table is filled
	 * during class initialization, before any Builder can call setGenre.
	 */
	private static final SparseArray<String> mIdV1GenreTags = new SparseArray<String>();
	static {

		mIdV1GenreTags.append(0, "Blues"); //	Блюз
		mIdV1GenreTags.append(1, "Classic Rock"); //	Классический рок
		mIdV1GenreTags.append(2, "Country"); //	Кантри
		mIdV1GenreTags.append(3, "Dance"); //	Танцевальная музыка
		mIdV1GenreTags.append(4, "Disco"); //	Диско
		mIdV1GenreTags.append(5, "Funk"); //	Фанк
		mIdV1GenreTags.append(6, "Grunge"); //	Гранж
		mIdV1GenreTags.append(7, "Hip-Hop"); //	Хип-Хоп
		mIdV1GenreTags.append(8, "Jazz"); //	Джаз
		mIdV1GenreTags.append(9, "Metal"); //	Метал
		mIdV1GenreTags.append(10, "New Age"); //	Нью-эйдж
		mIdV1GenreTags.append(11, "Oldies"); //	Олдиз
		mIdV1GenreTags.append(12, "Other"); //	Другое
		mIdV1GenreTags.append(13, "Pop"); //	Поп
		mIdV1GenreTags.append(14, "Rhythm and Blues"); //	Ритм-н-блюз
		mIdV1GenreTags.append(15, "Rap"); //	Рэп
		mIdV1GenreTags.append(16, "Reggae"); //	Регги
		mIdV1GenreTags.append(17, "Rock"); //	Рок
		mIdV1GenreTags.append(18, "Techno"); //	Техно
		mIdV1GenreTags.append(19, "Industrial"); //	Индастриал
		mIdV1GenreTags.append(20, "Alternative"); //	Альтернатива
		mIdV1GenreTags.append(21, "Ska"); //	Ска
		mIdV1GenreTags.append(22, "Death Metal"); //	Дэт-метал
		mIdV1GenreTags.append(23, "Pranks"); //	Пранки
		mIdV1GenreTags.append(24, "Soundtrack"); //	Саундтреки
		mIdV1GenreTags.append(25, "Euro-Techno"); //	Евротехно
		mIdV1GenreTags.append(26, "Ambient"); //	Эмбиент
		mIdV1GenreTags.append(27, "Trip-Hop"); //	Трип-Хоп
		mIdV1GenreTags.append(28, "Vocal"); //	Вокал
		mIdV1GenreTags.append(29, "Jazz & Funk"); //	Джаз и фанк
		mIdV1GenreTags.append(30, "Fusion"); //	Фьюжн
		mIdV1GenreTags.append(31, "Trance"); //	Транс
		mIdV1GenreTags.append(32, "Classical"); //	Классическая музыка
		mIdV1GenreTags.append(33, "Instrumental"); //	Инструментал
		mIdV1GenreTags.append(34, "Acid"); //	Кислота
		mIdV1GenreTags.append(35, "House"); //	Хаус
		mIdV1GenreTags.append(36, "Game"); //	Музыка из игр
		mIdV1GenreTags.append(37, "Sound Clip"); //	Звуковой отрывок
		mIdV1GenreTags.append(38, "Gospel"); //	Госпел
		mIdV1GenreTags.append(39, "Noise"); //	Шум
		mIdV1GenreTags.append(40, "Alternative Rock"); //	Альтернативный рок
		mIdV1GenreTags.append(41, "Bass"); //	Бас
		mIdV1GenreTags.append(42, "Soul"); //	Соул
		mIdV1GenreTags.append(43, "Punk"); //	Панк
		mIdV1GenreTags.append(44, "Space"); //	Спейс
		mIdV1GenreTags.append(45, "Meditative"); //	Медитативная
		mIdV1GenreTags.append(46, "Instrumental Pop"); //	Инструментальная поп-музыка
		mIdV1GenreTags.append(47, "Instrumental Rock"); //	Инструментальный рок
		mIdV1GenreTags.append(48, "Ethnic"); //	Этническая
		mIdV1GenreTags.append(49, "Gothic"); //	Готика
		mIdV1GenreTags.append(50, "Darkwave");
		mIdV1GenreTags.append(51, "Techno-Industrial"); //	Техно-индастриал
		mIdV1GenreTags.append(52, "Electronic"); //	Электроник
		mIdV1GenreTags.append(53, "Pop-Folk"); //	Поп-фолк
		mIdV1GenreTags.append(54, "Eurodance"); //	Евродэнс
		mIdV1GenreTags.append(55, "Dream"); //	Дрим
		mIdV1GenreTags.append(56, "Southern Rock"); //	Сазенрок
		mIdV1GenreTags.append(57, "Comedy"); //	Комедия
		mIdV1GenreTags.append(58, "Cult"); //	Культовая
		mIdV1GenreTags.append(59, "Gangsta");
		mIdV1GenreTags.append(60, "Top 40"); //	Топ 40
		mIdV1GenreTags.append(61, "Christian Rap"); //	Christian Rap
		mIdV1GenreTags.append(62, "Pop/Funk"); //	Поп/фанк
		mIdV1GenreTags.append(63, "Jungle"); //	Джангл
		mIdV1GenreTags.append(64, "Native American");
		mIdV1GenreTags.append(65, "Cabaret"); //	Кабарэ
		mIdV1GenreTags.append(66, "New Wave"); //	New wave
		mIdV1GenreTags.append(67, "Psychedelic"); //	Психоделик
		mIdV1GenreTags.append(68, "Rave"); //	Рэйв
		mIdV1GenreTags.append(69, "Showtunes"); //	Showtunes
		mIdV1GenreTags.append(70, "Trailer"); //	Трейлер
		mIdV1GenreTags.append(71, "Lo-Fi"); //	Lo-Fi
		mIdV1GenreTags.append(72, "Tribal"); //	Трайбл
		mIdV1GenreTags.append(73, "Acid Punk");
		mIdV1GenreTags.append(74, "Acid Jazz");
		mIdV1GenreTags.append(75, "Polka"); //	Полька
		mIdV1GenreTags.append(76, "Retro"); //	Ретро
		mIdV1GenreTags.append(77, "Musical");
		mIdV1GenreTags.append(78, "Rock & Roll"); //	Рок-н-ролл
		mIdV1GenreTags.append(79, "Hard Rock"); //	Хард-рок

		mIdV1GenreTags.append(80, "Folk"); //	Фолк
		mIdV1GenreTags.append(81, "Folk-Rock"); //	Фолк-рок
		mIdV1GenreTags.append(82, "National Folk"); //	Нац. фолк
		mIdV1GenreTags.append(83, "Swing"); //	Свинг
		mIdV1GenreTags.append(84, "Fast Fusion"); //	Быстрый фьюжн
		mIdV1GenreTags.append(85, "Bebop"); //	Бибоп
		mIdV1GenreTags.append(86, "Latin"); //	Латино
		mIdV1GenreTags.append(87, "Revival"); //	Ревайвл (??)
		mIdV1GenreTags.append(88, "Celtic"); //	Кельтская музыка
		mIdV1GenreTags.append(89, "Bluegrass"); //	Блюграсс
		mIdV1GenreTags.append(90, "Avantgarde"); //	Авангард
		mIdV1GenreTags.append(91, "Gothic Rock"); //	Готик-рок
		mIdV1GenreTags.append(92, "Progressive Rock"); //	Прогрессив-рок
		mIdV1GenreTags.append(93, "Psychedelic Rock"); //	Психедел-рок
		mIdV1GenreTags.append(94, "Symphonic Rock"); //	Симфо-рок
		mIdV1GenreTags.append(95, "Slow Rock"); //	Слоу-рок
		mIdV1GenreTags.append(96, "Big Band"); //	Бигбэнд
		mIdV1GenreTags.append(97, "Chorus"); //	Хор
		mIdV1GenreTags.append(98, "Easy Listening"); //	Лайт
		mIdV1GenreTags.append(99, "Acoustic"); //	Акустика
		mIdV1GenreTags.append(100, "Humour"); //	Хуморная
		mIdV1GenreTags.append(101, "Speech"); //	Спич
		mIdV1GenreTags.append(102, "Chanson"); //	Шансон
		mIdV1GenreTags.append(103, "Opera"); //	Опера
		mIdV1GenreTags.append(104, "Chamber Music"); //	Камерная музыка
		mIdV1GenreTags.append(105, "Sonata"); //	Соната
		mIdV1GenreTags.append(106, "Symphony"); //	Симфония
		mIdV1GenreTags.append(107, "Booty Bass"); //	Бути Бас
		mIdV1GenreTags.append(108, "Primus"); //	Примус
		mIdV1GenreTags.append(109, "Porn groove"); //	Порн-гроув
		mIdV1GenreTags.append(110, "Satire"); //	Сатирик
		mIdV1GenreTags.append(111, "Slow Jam"); //	Слоу-джем
		mIdV1GenreTags.append(112, "Club");
		mIdV1GenreTags.append(113, "Tango"); //	Танго
		mIdV1GenreTags.append(114, "Samba"); //	Самба
		mIdV1GenreTags.append(115, "Folklore"); //	Фольклор
		mIdV1GenreTags.append(116, "Ballad"); //	Баллада
		mIdV1GenreTags.append(117, "Power Ballad");
		mIdV1GenreTags.append(118, "Rhythmic Soul"); //	Ритмик соул
		mIdV1GenreTags.append(119, "Freestyle"); //	Фристайл
		mIdV1GenreTags.append(120, "Duet"); //	Дуэт
		mIdV1GenreTags.append(121, "Punk Rock"); //	Панк-рок
		mIdV1GenreTags.append(122, "Drum Solo"); //	Драм Соло
		mIdV1GenreTags.append(123, "A capella"); //	А капелла
		mIdV1GenreTags.append(124, "Euro-House"); //	Евро-хаус
		mIdV1GenreTags.append(125, "Dance Hall"); //	Данс-холл
		mIdV1GenreTags.append(126, "Goa");
		mIdV1GenreTags.append(127, "Drum & Bass"); //	Драм-энд-бейз
		mIdV1GenreTags.append(128, "Club-House"); //	Клаб-хаус
		mIdV1GenreTags.append(129, "Hardcore Techno"); //	Хардкор-техно
		mIdV1GenreTags.append(130, "Terror"); //	Терэр
		mIdV1GenreTags.append(131, "Indie"); //	Инди
		mIdV1GenreTags.append(132, "BritPop"); //	БритПап
		mIdV1GenreTags.append(133, "Afro-punk"); //	Афро-панк
		mIdV1GenreTags.append(134, "Polsk Punk"); //	Польск панк
		mIdV1GenreTags.append(135, "Beat"); //	Бит
		mIdV1GenreTags.append(136, "Christian Gangsta Rap"); //	Кристиан Гангста Рэп
		mIdV1GenreTags.append(137, "Heavy Metal"); //	Хэви метал
		mIdV1GenreTags.append(138, "Black Metal"); //	Блэк метал
		mIdV1GenreTags.append(139, "Crossover"); //	Кроссовер
		mIdV1GenreTags.append(140, "Contemporary Christian"); //	Контемпорари Кристиан
		mIdV1GenreTags.append(141, "Christian Rock"); //	Кристиан Рок
		mIdV1GenreTags.append(142, "Merengue"); //	Меренг
		mIdV1GenreTags.append(143, "Salsa"); //	Сальса
		mIdV1GenreTags.append(144, "Thrash Metal"); //	Трэш-метал
		mIdV1GenreTags.append(145, "Anime"); //	Аниме
		mIdV1GenreTags.append(146, "Jpop"); //	Джей-поп
		mIdV1GenreTags.append(147, "Synthpop"); //	Синти-поп
		mIdV1GenreTags.append(148, "Abstract"); //	Абстрактный
		mIdV1GenreTags.append(149, "Art Rock"); //	Арт-рок
		mIdV1GenreTags.append(150, "Baroque"); //	Барокко
		mIdV1GenreTags.append(151, "Bhangra"); //	Бхангра
		mIdV1GenreTags.append(152, "Big Beat"); //	Биг Бит
		mIdV1GenreTags.append(153, "Breakbeat"); //	Брейкбит
		mIdV1GenreTags.append(154, "Chillout"); //	Чиллаут
		mIdV1GenreTags.append(155, "Downtempo"); //	Даунтемпо
		mIdV1GenreTags.append(156, "Dub"); //	Даб
		mIdV1GenreTags.append(157, "EBM"); //	ЭБМ(?)
		mIdV1GenreTags.append(158, "Eclectic");
		mIdV1GenreTags.append(159, "Electro"); //	Элктро
		mIdV1GenreTags.append(160, "Electroclash"); //	Электроклаш
		mIdV1GenreTags.append(161, "Emo"); //	Эмо
		mIdV1GenreTags.append(162, "Experimental"); //	Экспериментальная
		mIdV1GenreTags.append(163, "Garage"); //	Гаражная
		mIdV1GenreTags.append(164, "Global"); //	Глобальная
		mIdV1GenreTags.append(165, "IDM"); //	Ай-Ди-Эм
		mIdV1GenreTags.append(166, "Illbient"); //	Иллбиент
		mIdV1GenreTags.append(167, "Industro-Goth"); //	Индастро-Гот
		mIdV1GenreTags.append(168, "Jam Band"); //	Джэм Бэнд
		mIdV1GenreTags.append(169, "Krautrock"); //	Краутрок
		mIdV1GenreTags.append(170, "Leftfield");
		mIdV1GenreTags.append(171, "Lounge"); //	Лаундж
		mIdV1GenreTags.append(172, "Math Rock"); //	Матем рок
		mIdV1GenreTags.append(173, "New Romantic"); //	Нью-романтик
		mIdV1GenreTags.append(174, "Nu-Breakz"); //	Ну-брейкз
		mIdV1GenreTags.append(175, "Post-Punk"); //	Пост-панк
		mIdV1GenreTags.append(176, "Post-Rock"); //	Пост-рок
		mIdV1GenreTags.append(177, "Psytrance"); //	Псай-транс
		mIdV1GenreTags.append(178, "Shoegaze"); //	Шугейзинг
		mIdV1GenreTags.append(179, "Space Rock"); //	Спейс-рок
		mIdV1GenreTags.append(180, "Trop Rock"); //	Троп-рок
		mIdV1GenreTags.append(181, "World Music");
		mIdV1GenreTags.append(182, "Neoclassical"); //	Неоклассика
		mIdV1GenreTags.append(183, "Audiobook"); //	Аудиокнига
		mIdV1GenreTags.append(184, "Audio Theatre"); //	Аудио театр
		mIdV1GenreTags.append(185, "Neue Deutsche Welle");
		mIdV1GenreTags.append(186, "Podcast"); //	Подкаст
		mIdV1GenreTags.append(187, "Indie Rock"); //	Инди рок
		mIdV1GenreTags.append(188, "G-Funk"); //	Джи-фанк
		mIdV1GenreTags.append(189, "Dubstep"); //	Дабстеп
		mIdV1GenreTags.append(190, "Garage Rock"); //	Гэрэдж рок
		mIdV1GenreTags.append(191, "Psybient"); //	Псайбиент

	}

}
