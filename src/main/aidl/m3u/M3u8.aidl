package m3u;

parcelable M3u8;
