// Part of the local stand-in for the app's REST server: the Amazon S3 calls the video upload makes
// (initiate, upload part, complete and abort a multipart upload; path-style bucket addressing under
// /s3/), answered as S3 answers them, and the uploaded objects served back.
package com.elnorel.server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class S3 {

    /** "bucket/key" to content; the bucket names of the app contain slashes, keys do not. */
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    /**
     * No request signature is checked, unlike S3, which answers 403 to a bad one.
     */
    synchronized Reply handle(Call c) throws Exception {
        String name = c.path.substring(4).replaceAll("/+$", "");
        int slash = name.lastIndexOf('/');
        String bucket = slash < 0 ? name : name.substring(0, slash), key = name.substring(slash + 1);
        String uploadId = c.query.get("uploadId");
        if (c.method.equals("POST") && c.query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new TreeMap<>());
            return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>"
                    + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (uploadId != null) {
            TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
            if (parts == null) return error(404, "NoSuchUpload");
            switch (c.method) {
                case "PUT":
                    byte[] part = payload(c);
                    parts.put(Integer.parseInt(c.query.get("partNumber")), part);
                    return etag(Reply.empty(200), part);
                case "POST":
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    // Parts join in listed order with no order or size check, unlike S3, which
                    // rejects these with InvalidPartOrder and EntityTooSmall.
                    Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(c.text());
                    while (m.find()) {
                        byte[] bytes = parts.get(Integer.parseInt(m.group(1)));
                        if (bytes == null) return error(400, "InvalidPart");
                        whole.write(bytes);
                    }
                    objects.put(name, whole.toByteArray());
                    uploads.remove(uploadId);
                    return xml(200, "<CompleteMultipartUploadResult><Location>" + c.base() + "s3/" + name + "</Location><Bucket>" + bucket
                            + "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(whole.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
                case "DELETE":
                    uploads.remove(uploadId);
                    return Reply.empty(204);
            }
        }
        switch (c.method) {
            case "PUT":
                byte[] data = payload(c);
                objects.put(name, data);
                return etag(Reply.empty(200), data);
            case "HEAD":
                // Any name gives 200 here; S3 gives 404 for a missing key.
                return Reply.empty(200);
            case "GET":
                byte[] object = objects.get(name);
                // Always video/mp4 here; S3 returns the content type stored with the object.
                return object == null ? error(404, "NoSuchKey") : new Reply(200, object, "video/mp4");
            default:
                return error(405, "MethodNotAllowed");
        }
    }

    /** The body, with the aws-chunked framing of streaming signatures taken off. */
    static byte[] payload(Call c) {
        String sha = c.header("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) return c.body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0, eol; (eol = Call.indexOf(c.body, "\r\n".getBytes(), pos)) > 0; ) {
            int size = Integer.parseInt(new String(c.body, pos, eol - pos, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(c.body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static Reply etag(Reply reply, byte[] data) throws Exception {
        reply.headers.put("ETag", "\"" + md5(data) + "\"");
        return reply;
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    static Reply xml(int status, String body) {
        return new Reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    static Reply error(int status, String code) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>local</RequestId></Error>");
    }

    /** True when a video URL points at an object uploaded here. */
    synchronized boolean has(String url) {
        int at = url.indexOf("/s3/");
        return at >= 0 && objects.containsKey(url.substring(at + 4));
    }

    /** The app names its upload "http://bucket/key"; where that object is here, its local URL. */
    synchronized String local(String url, String base) {
        String name = url.replaceFirst("^https?://", "");
        return objects.containsKey(name) ? base + "s3/" + name : url;
    }
}
