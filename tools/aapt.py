#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt, keeping the ids of the hand-kept R.java.

Usage: aapt.py <project dir> <target dir> <framework-res.apk>

1. Unpacks the AARs that Maven copied to target/aars/{main,test}; their classes go to target/classes
   (main) and target/test-classes (test).
2. Writes a public.xml that pins every resource that src/main/res defines (and every id) to the id
   that src/main/java/org/briletia/R.java gives it. aapt 1 makes attr the first type (0x01), so attrs
   are pinned to 0x7f01xxxx and types 0x01 and 0x04 are swapped afterwards in the .ap_ and in the
   generated library R classes; ordering is kept, so styleable indexes stay valid.
3. Packages app, assets and library resources into target/resources.ap_ and writes R classes for the
   libraries to target/generated-sources/aapt (the app's own R stays the hand-kept one).
4. Packages the watch app (src/watch) the same way, to target/watch.ap_, with its own final R. Its
   resources are pinned to ids the app's table leaves free (a name the app's R.java has keeps that id),
   so that target/watch-link.ap_, the app's table plus the watch's resources, serves tests that run
   phone and watch together in one process (src/test/resources/org/taldenix/taldenix).
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ATTR_OLD, ATTR_NEW = 0x01, 0x04  # attr type id as aapt makes it, and as R.java has it


def unpack_aars(target, stubs):
    """Classes that a stand-in in stubs/ replaces are not unpacked, so the stand-in is the one on the class path."""
    replaced = set()
    for root, _, files in os.walk(stubs):
        replaced.update(os.path.relpath(os.path.join(root, f[:-5]), stubs) for f in files if f.endswith(".java"))
    pkgs, res_dirs = [], []
    for kind, classes in (("main", "classes"), ("test", "test-classes")):
        src = os.path.join(target, "aars", kind)
        if not os.path.isdir(src):
            continue
        for aar in sorted(os.listdir(src)):
            if not aar.endswith(".aar"):
                continue
            out = os.path.join(target, "aar", kind, aar[:-4])
            with zipfile.ZipFile(os.path.join(src, aar)) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for name in z.namelist():
                            if name.endswith(".class") and not name.startswith("META-INF") \
                                    and name[:-6].split("$")[0] not in replaced:
                                z.extract(name, os.path.join(target, classes))
            res = os.path.join(out, "res")
            if kind == "main" and os.path.isdir(res) and os.listdir(res):
                res_dirs.append(res)
                manifest = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot()
                pkgs.append(manifest.get("package"))
    return pkgs, res_dirs


def read_r(r_java):
    """R.java -> {type: {name: id}}"""
    types, current = {}, None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            current = types.setdefault(m.group(1), {})
            continue
        m = re.match(r"\s*public static int (\w+)=(0x[0-9a-f]+);", line)
        if m and current is not None:
            current[m.group(1)] = int(m.group(2), 16)
    return types


def defined_resources(res_dir):
    """Resources that res_dir defines: {type: set(names)}"""
    found = {}
    for folder in os.listdir(res_dir):
        rtype = folder.split("-")[0]
        path = os.path.join(res_dir, folder)
        if rtype == "values":
            for f in os.listdir(path):
                if not f.endswith(".xml") or f == "public.xml":
                    continue
                for el in ET.parse(os.path.join(path, f)).getroot().iter():
                    name = el.get("name")
                    if name is None:
                        continue
                    tag = el.tag
                    if tag in ("string-array", "integer-array", "array"):
                        tag = "array"
                    elif tag == "item":
                        tag = el.get("type")
                    elif tag == "declare-styleable":
                        continue
                    if tag in ("string", "color", "dimen", "array", "style", "attr", "id", "bool", "integer"):
                        found.setdefault(tag, set()).add(name)
        else:
            for f in os.listdir(path):
                found.setdefault(rtype, set()).add(f.split(".")[0])
    return found


def write_public(r_types, res_dir, out_dir):
    defined = defined_resources(res_dir)
    lines = []
    for rtype, entries in sorted(r_types.items()):
        if rtype == "styleable":
            continue
        for name, rid in sorted(entries.items(), key=lambda e: e[1]):
            res_name = name.replace("_", ".") if rtype == "style" else name
            if rtype == "style" and res_name not in defined.get("style", ()):
                res_name = name
            if rtype != "id" and res_name not in defined.get(rtype, ()):
                continue
            if rtype == "attr":
                rid = (rid & 0xff00ffff) | (ATTR_OLD << 16)
            lines += pin(rtype, res_name, rid)
    write_lines(out_dir, lines)


def app_table(apk):
    """[(id, type, name)] of every resource in a packaged table"""
    dump = subprocess.run(["aapt", "dump", "resources", apk], check=True, capture_output=True, text=True).stdout
    return [(int(rid, 16), rtype, name)
            for rid, rtype, name in re.findall(r"spec resource (0x[0-9a-f]+) [\w.]+:(\w+)/([\w.]+):", dump)]


def pin(rtype, name, rid):
    return (['  <item type="id" name="%s"/>' % name] if rtype == "id" else []) + \
        ['  <public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, rid)]


def watch_pins(r_types, watch_res, table):
    """(all pins, pins of names the app lacks) for the watch's resources, as public.xml lines: a name
    that R.java has keeps its id, others follow the highest id of their type in the app's table."""
    found = defined_resources(watch_res)
    layouts = os.path.join(watch_res, "layout")
    for f in os.listdir(layouts):
        found.setdefault("id", set()).update(re.findall(r"@\+id/(\w+)", open(os.path.join(layouts, f)).read()))
    highest = {}
    for rid, rtype, _ in table:
        highest[rtype] = max(highest.get(rtype, 0), rid)
    pins, extra = [], []
    for rtype in sorted(found):
        for name in sorted(found[rtype]):
            if name in r_types.get(rtype, {}):
                pins += pin(rtype, name, r_types[rtype][name])
            else:
                highest[rtype] += 1
                pins += pin(rtype, name, highest[rtype])
                extra += pin(rtype, name, highest[rtype])
    return pins, extra


def write_lines(out_dir, lines):
    shutil.rmtree(out_dir, ignore_errors=True)
    os.makedirs(os.path.join(out_dir, "values"))
    with open(os.path.join(out_dir, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(['<?xml version="1.0" encoding="utf-8"?>', "<resources>"] + lines + ["</resources>", ""]))


# ---------------------------------------------------------------- swapping attr type ids


def swap_id(value):
    if value >> 24 == 0x7f:
        t = (value >> 16) & 0xff
        if t == ATTR_OLD:
            return (value & 0xff00ffff) | (ATTR_NEW << 16)
        if t == ATTR_NEW:
            return (value & 0xff00ffff) | (ATTR_OLD << 16)
    return value


def swap_type(t):
    return ATTR_NEW if t == ATTR_OLD else ATTR_OLD if t == ATTR_NEW else t


def patch_u32(buf, off):
    struct.pack_into("<I", buf, off, swap_id(struct.unpack_from("<I", buf, off)[0]))


def patch_value(buf, off):
    """Res_value at off: size u16, res0 u8, dataType u8, data u32"""
    if buf[off + 3] in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic ref/attr
        patch_u32(buf, off + 4)


def patch_arsc(buf):
    header_size, total = struct.unpack_from("<HI", buf, 2)
    off = header_size
    while off < total:
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0200:
            patch_package(buf, off, chsize, csize)
        off += csize


def patch_package(buf, start, header_size, size):
    type_strings = struct.unpack_from("<I", buf, start + 268)[0]
    pool = start + type_strings
    count = struct.unpack_from("<I", buf, pool + 8)[0]
    offsets = pool + struct.unpack_from("<H", buf, pool + 2)[0]
    if count >= ATTR_NEW:
        a, b = offsets + 4 * (ATTR_OLD - 1), offsets + 4 * (ATTR_NEW - 1)
        va, vb = struct.unpack_from("<I", buf, a)[0], struct.unpack_from("<I", buf, b)[0]
        struct.pack_into("<I", buf, a, vb)
        struct.pack_into("<I", buf, b, va)
    off = start + header_size
    end = start + size
    while off < end:
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0202:  # typeSpec
            buf[off + 8] = swap_type(buf[off + 8])
        elif ctype == 0x0201:  # type
            buf[off + 8] = swap_type(buf[off + 8])
            flags = buf[off + 9]
            entry_count, entries_start = struct.unpack_from("<II", buf, off + 12)
            for i in range(entry_count):
                if flags & 0x01:  # sparse: u16 index, u16 offset/4
                    eo = struct.unpack_from("<H", buf, off + chsize + 4 * i + 2)[0] * 4
                else:
                    eo = struct.unpack_from("<I", buf, off + chsize + 4 * i)[0]
                    if eo == 0xFFFFFFFF:
                        continue
                e = off + entries_start + eo
                esize, eflags = struct.unpack_from("<HH", buf, e)
                if eflags & 0x0001:  # complex: parent, count, maps
                    patch_u32(buf, e + 8)
                    n = struct.unpack_from("<I", buf, e + 12)[0]
                    m = e + esize
                    for _ in range(n):
                        patch_u32(buf, m)
                        patch_value(buf, m + 4)
                        m += 12
                else:
                    patch_value(buf, e + esize)
        off += csize


def patch_xml(buf):
    header_size, total = struct.unpack_from("<HI", buf, 2)
    off = header_size
    while off < total:
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0180:  # resource map
            for p in range(off + chsize, off + csize, 4):
                patch_u32(buf, p)
        elif ctype == 0x0102:  # start element
            ext = off + chsize
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                patch_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:  # CDATA
            patch_value(buf, off + chsize + 4)
        off += csize


def patch_apk(path):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == "resources.arsc":
                patch_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                patch_xml(data)
            zout.writestr(info, bytes(data))
    os.replace(tmp, path)


def patch_r_sources(gen):
    def repl(m):
        return "0x%08x" % swap_id(int(m.group(0), 16))
    for root, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            open(p, "w", encoding="utf-8").write(re.sub(r"0x7f0[14][0-9a-f]{4}", repl, text))


def aapt(manifest, framework, res_dirs, assets, gen, apk, extra_packages, swap):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework]
    if assets:
        cmd += ["-A", assets]
    for r in res_dirs:
        cmd += ["-S", r]
    if extra_packages:
        cmd += ["--extra-packages", ":".join(extra_packages)]
    cmd += ["-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    if swap:
        patch_apk(apk)


def main():
    project, target, framework = sys.argv[1:4]
    main_dir = os.path.join(project, "src", "main")
    pkgs, lib_res = unpack_aars(target, os.path.join(project, "stubs"))
    public = os.path.join(target, "aapt-public")
    r_types = read_r(os.path.join(main_dir, "java", "org", "briletia", "R.java"))
    write_public(r_types, os.path.join(main_dir, "res"), public)
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    aapt(os.path.join(main_dir, "AndroidManifest.xml"), framework,
         [os.path.join(main_dir, "res"), public] + lib_res, os.path.join(main_dir, "assets"),
         gen, os.path.join(target, "resources.ap_"), sorted(set(pkgs)), True)
    os.remove(os.path.join(gen, "org", "briletia", "R.java"))
    patch_r_sources(gen)
    watch = os.path.join(project, "src", "watch")
    watch_res = os.path.join(watch, "res")
    table = app_table(os.path.join(target, "resources.ap_"))
    pins, extra = watch_pins(r_types, watch_res, table)
    watch_public = os.path.join(target, "aapt-public-watch")
    write_lines(watch_public, pins)
    aapt(os.path.join(watch, "AndroidManifest.xml"), framework, [watch_res, watch_public], None,
         gen, os.path.join(target, "watch.ap_"), [], False)
    # app + watch in one table: every resource of the app's table keeps its id (attr type unswapped)
    link_public = os.path.join(target, "aapt-public-link")
    write_lines(link_public, [line for rid, rtype, name in table for line in pin(rtype, name, swap_id(rid))] + extra)
    link_gen = os.path.join(target, "aapt-link-gen")
    shutil.rmtree(link_gen, ignore_errors=True)
    os.makedirs(link_gen)
    aapt(os.path.join(main_dir, "AndroidManifest.xml"), framework,
         [os.path.join(main_dir, "res"), watch_res, link_public] + lib_res, os.path.join(main_dir, "assets"),
         link_gen, os.path.join(target, "watch-link.ap_"), sorted(set(pkgs)), True)
    patch_r_sources(link_gen)
    for root, _, files in os.walk(gen):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), gen)
            if rel.startswith(os.path.join("org", "taldenix")):
                continue
            ids = [set(l for l in open(os.path.join(d, rel)) if "0x" in l) for d in (gen, link_gen)]
            if not ids[0] <= ids[1]:
                sys.exit("watch-link.ap_: ids differ from the app's in " + rel)


if __name__ == "__main__":
    main()
