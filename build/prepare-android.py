#!/usr/bin/env python3
"""Build helper, run by Maven (exec-maven-plugin) in generate-sources, from the project's root.

Unpacks the AARs and jars that maven-dependency-plugin copied to target/ (their classes into
target/classes, Robolectric's test AARs into target/test-classes), rewrites copies of the AARs' res
folders into what Debian's aapt v1 accepts, links them with the app's res, assets and manifest into
target/app.apk, leaves the libraries' R.java in target/generated-sources/aapt (the app's own R is the
committed one), and writes Robolectric's test_config.properties.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TARGET = "target"
for prefix, uri in (("android", ANDROID_NS), ("app", "http://schemas.android.com/apk/res-auto"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("xliff", "urn:oasis:names:tc:xliff:document:1.2"),
                    ("aapt", "http://schemas.android.com/aapt")):
    ET.register_namespace(prefix, uri)


def unpack_classes(archive, classes_dir):
    with zipfile.ZipFile(archive) as outer:
        if not archive.endswith(".aar"):
            outer.extractall(classes_dir)
            return
        for name in outer.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(outer.read(name))) as inner:
                    inner.extractall(classes_dir)


def framework_attributes():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], check=True, capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+): flags=0x4", dump))


def rewrite_values(path, framework, macros):
    tree = ET.parse(path)
    root = tree.getroot()
    for el in list(root):
        if el.tag == "macro":
            root.remove(el)
        elif el.tag == "dimen" and (el.text or "").strip().endswith("%"):
            el.tag, el.attrib = "item", {"type": "dimen", "name": el.get("name"), "format": "fraction"}
        elif el.tag == "id":
            el.tag = "item"
            el.set("type", "id")
        elif el.tag == "declare-styleable":
            for attr in el.findall("attr"):
                name = attr.get("name")
                if not name.startswith("android:"):
                    continue
                if name[8:] in framework:
                    attr.attrib = {"name": name}
                    for child in list(attr):
                        attr.remove(child)
                else:
                    # An attribute that API 29 lacks (core's android:lStar) becomes a local one, so that
                    # the R.styleable field the library reads still exists.
                    attr.set("name", "android_" + name[8:])
                    attr.set("format", attr.get("format", "float"))
    write(path, ET.tostring(root, encoding="unicode"), macros)


def write(path, text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    with open(path, "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n' + text)


def rewrite_res(res_out, framework):
    for qualified in os.listdir(res_out):
        api = re.search(r"-v(\d+)$", qualified)
        if api and int(api.group(1)) >= 30:
            shutil.rmtree(os.path.join(res_out, qualified))
    macros = {}
    for values in glob.glob(os.path.join(res_out, "values*", "*.xml")):
        for el in ET.parse(values).getroot().iter("macro"):
            macros[el.get("name")] = el.text.strip()
    for path in glob.glob(os.path.join(res_out, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith("values"):
            rewrite_values(path, framework, macros)
        else:
            with open(path, encoding="utf-8") as source:
                # aapt v1 takes no forward reference to an id.
                text = source.read().split("?>", 1)[-1].replace('"@id/', '"@+id/')
            write(path, text, macros)


def main():
    for folder in ("aar-res", "generated-sources/aapt"):
        shutil.rmtree(os.path.join(TARGET, folder), ignore_errors=True)
    framework = framework_attributes()
    res_dirs, packages = [], []
    for archive in sorted(glob.glob(os.path.join(TARGET, "android-deps", "*"))):
        unpack_classes(archive, os.path.join(TARGET, "classes"))
        if not archive.endswith(".aar"):
            continue
        aar_out = os.path.join(TARGET, "aar-res", os.path.basename(archive)[:-4])
        with zipfile.ZipFile(archive) as aar:
            package = ET.fromstring(aar.read("AndroidManifest.xml")).get("package")
            aar.extractall(aar_out, [name for name in aar.namelist() if name.startswith("res/")])
        if os.path.isdir(os.path.join(aar_out, "res")):
            rewrite_res(os.path.join(aar_out, "res"), framework)
            res_dirs.append(os.path.join(aar_out, "res"))
        if package not in packages:
            packages.append(package)
    for archive in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unpack_classes(archive, os.path.join(TARGET, "test-classes"))

    generated = os.path.join(TARGET, "generated-sources", "aapt")
    os.makedirs(generated, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", "src/main/assets", "--extra-packages", ":".join(packages),
                "-J", generated, "-F", os.path.join(TARGET, "app.apk")]
    subprocess.run(command, check=True)
    shutil.rmtree(os.path.join(generated, "com", "ralvivex"))

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        out.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(TARGET, "app.apk")))
        out.write("android_custom_package=com.ralvivex.user.rust.app\n")


if __name__ == "__main__":
    main()
