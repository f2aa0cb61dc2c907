package org.lanvania.wwhd;

import android.content.Context;
import android.graphics.Typeface;

import io.github.obleno.ds.android.DsConfig;
import io.github.obleno.ds.core.GameTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Instalação e verificação do jogo M3DW. */
final class M3dwGame {

    /** Executável principal do jogo. */
    static final String RPX = "RedCarpet.rpx";

    private M3dwGame() {}

    /**
     * Tema visual do port: tema Mario, com Baloo 2 nos títulos e
     * Atkinson Hyperlegible nos textos.
     */
    static void installDesign() {
        DsConfig.install(
                GameTheme.mario(),
                new DsConfig.Fonts() {
                    @Override
                    public Typeface title(Context c) {
                        // Weight 800 is extra bold. This overload of Typeface.create needs API 28,
                        // and getFont needs API 26.
                        return Typeface.create(c.getResources().getFont(R.font.baloo2), 800, false);
                    }

                    @Override
                    public Typeface body(Context c) {
                        return c.getResources().getFont(R.font.atkinson_regular);
                    }
                });
    }

    /** Identidade de um RPX aceito pelo port: uma por região suportada. */
    static final class Build {
        final String titleId; // ex.: "0005000010145c00"
        final String rpxSha256; // sha256 do RedCarpet.rpx desse build
        final String label; // nome humano

        Build(String titleId, String rpxSha256, String label) {
            this.titleId = titleId;
            this.rpxSha256 = rpxSha256;
            this.label = label;
        }
    }

    /** Builds aceitos pelo port, um por região. */
    static final Build[] KNOWN = {
        new Build(
                "0005000010145d00",
                "a25c5a4fd1347277c124e95bbc0afebeb6484a974562c540e6fda3d1e38c3045",
                "Europa (EUR), Rev 1"),
        new Build(
                "0005000010145c00",
                "813a46f5ee23466cd857aadd876560dc6a017cd27993122889b08a1d1e6da464",
                "EUA (USA), versão 1"),
    };

    /** Região do título, ou null se não é um M3DW conhecido. */
    static String regionOf(String titleId) {
        for (Build b : KNOWN) if (b.titleId.equalsIgnoreCase(titleId)) return b.label;
        // Japan is recognized by title id only. It has no Build entry, so no RPX hash is accepted
        // for it.
        if ("0005000010106100".equalsIgnoreCase(titleId)) return "Jap\u00e3o (JPN)";
        return null;
    }

    /** Hash esperado do RPX, lido do recurso game_rpx_sha256 ("" se não existir). */
    static String expectedSha256(Context c) {
        /* Procura primeiro no pacote do app e depois no pacote base. */
        int id = c.getResources().getIdentifier("game_rpx_sha256", "string", c.getPackageName());
        // getIdentifier returns 0 when the resource is absent. The second lookup covers an app
        // package name that differs from org.lanvania.wwhd.
        if (id == 0) id = c.getResources().getIdentifier("game_rpx_sha256", "string", "org.lanvania.wwhd");
        // Lowercased so it compares equal to the lowercase hex in KNOWN and from sha256().
        return id == 0 ? "" : c.getString(id).trim().toLowerCase(Locale.ROOT);
    }

    /** Build esperado pelo APK, ou null se o hash esperado não é de um build conhecido. */
    static Build expected(Context c) {
        String sha = expectedSha256(c);
        for (Build b : KNOWN) if (b.rpxSha256.equals(sha)) return b;
        return null;
    }

    /** Diretório do jogo dentro do storage externo do app. */
    static File gameDir(Context c) {
        return new File(c.getExternalFilesDir(null), "game");
    }

    /** Pasta de staging dos arquivos importados. */
    static File stagingDir(Context c) {
        return new File(c.getExternalFilesDir(null), "game.import");
    }

    /** Confere se a instalação está completa: RPX + meta + conteúdo. */
    static boolean ready(Context c) {
        File g = gameDir(c);
        // listFiles returns null when content is missing or not a directory. An empty content
        // directory also counts as not ready.
        File[] content = new File(g, "content").listFiles();
        return new File(g, "code/" + RPX).isFile()
                && new File(g, "meta/meta.xml").isFile()
                && content != null
                && content.length > 0;
    }

    /** sha256 em hex de um arquivo, um read por vez (sem segurar na memória). */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A 64 KiB buffer keeps memory bounded however large the RPX is.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather than
            // sign-extended. The result is always 64 lowercase hex chars.
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * Apaga um arquivo ou diretório inteiro. Retorna false se o próprio
     * arquivo ou diretório não pôde ser apagado.
     */
    static boolean deleteTree(File f) {
        // null counts as already deleted.
        if (f == null) return true;
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        // Children go first because a non-empty directory cannot be deleted. Their individual
        // results are ignored; only the top-level outcome is reported.
        if (kids != null) for (File k : kids) deleteTree(k);
        // Something that is already gone also counts as success.
        return f.delete() || !f.exists();
    }
}
