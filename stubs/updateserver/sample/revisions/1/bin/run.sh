#!/bin/sh
echo "sample application"
